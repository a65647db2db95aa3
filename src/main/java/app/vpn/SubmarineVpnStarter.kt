/*
 * Starts a submarine connection in three service stages, tun, then xray, then hev, after first
 * choosing an address for the server. A fixed pause follows each stage before the connection is
 * verified. activeMode names the stage in progress. Success saves the host and starts stats timers
 * and health probing. Both a failed check and an exception stop the service, clear connectPending
 * and show the FAILED state.
 */
package app.vpn

import android.content.Intent
import android.widget.Toast
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun startSubmarineVpn(activity: MainActivity, server: SubmarineServer) {
    try {
        // connectPending is cleared on every path below: on success, on a failed check and in the
        // catch.
        activity.connectPending = true
        MainActivity.applyStateChange(activity, false, true, ProbeState.TESTING)
        activity.markVpnWanted()
        activity.activeMode = "resolve"
        val domain = server.snapshot.host
        // There are three cases. A DualConfig profile gets no address. A non-null label is used as
        // a pinned address without DNS. Otherwise the host is resolved on the IO dispatcher.
        val resolvedIp = if (server.snapshot.profile is DualConfig) {
            null
        } else if (server.snapshot.label != null) {
            DebugLogger.logInfo("startSubmarineVpn: PINNED to ${server.snapshot.label}")
            server.snapshot.label
        } else {
            withContext(Dispatchers.IO) { resolveHost(domain) }
        }
        // A null address does not stop the start; the xray stage then gets a null
        // submarine_resolved_ip extra.
        if (resolvedIp == null) {
            DebugLogger.logWarn("startSubmarineVpn: cannot resolve submarine domain, will try anyway")
        } else {
            DebugLogger.logInfo("startSubmarineVpn: resolved submarine -> $resolvedIp")
        }
        activity.activeMode = "tun"
        val tunIntent = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.START_VPN"
            putExtra("vpn_mode", false)
            putExtra("submarine_mode", true)
            // The same serialized snapshot goes into both the tun and the xray intents.
            putExtra("submarine_runtime_snapshot", ProtocolUtils.serializeSnapshot(server.snapshot))
        }
        activity.startVpnService(tunIntent)
        // The pauses of 500, 2000 and 500 ms are the only ordering between stages here; nothing in
        // this function checks that a stage finished before the next one starts.
        delay(500)

        activity.activeMode = "xray"
        val xrayIntent = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.START_SUBMARINE_XRAY"
            putExtra("submarine_resolved_ip", resolvedIp)
            putExtra("submarine_runtime_snapshot", ProtocolUtils.serializeSnapshot(server.snapshot))
        }
        activity.startVpnService(xrayIntent)
        delay(2000)

        activity.activeMode = "hev"
        val hevIntent = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.START_HEV"
            putExtra("sfu_mode", false)
        }
        activity.startVpnService(hevIntent)
        delay(500)

        // The mode is set before verification so the check runs in SUBMARINE mode; a failed check
        // sets it back to NONE.
        activity.connectionMode = ConnectionMode.SUBMARINE
        val verified = activity.verifyConnection("manual")
        if (verified) {
            activity.hasConnectIntent = true; activity.connectPending = false
            // The host is saved only after verification succeeds.
            AppPrefs.prefs.edit().putString("last_submarine_host", server.snapshot.host).apply()
            activity.updateServiceNotification("🚤 Подводная лодка")
            MainActivity.applyStateChange(activity, true, false, ProbeState.CHECKING)
            activity.startStatsTimers()
            activity.startHealthProbing()
            activity.reportLinkEvent("submarine", null)
            DebugLogger.logInfo("startSubmarineVpn(): connected and verified")
        } else {
            DebugLogger.logWarn("startSubmarineVpn(): verification failed")
            activity.connectionMode = ConnectionMode.NONE
            // A failed check stops the service with STOP_VPN, the same cleanup the catch block
            // runs.
            activity.startService(Intent(activity, MyVpnService::class.java).apply { action = "com.soltanex.STOP_VPN" })
            activity.connectPending = false
            MainActivity.applyStateChange(activity, false, false, ProbeState.FAILED)
            // The toast is skipped when the activity runs headless.
            if (!activity.headless) Toast.makeText(activity, "Подводная лодка: не удалось подключиться", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // CancellationException is an Exception too, so a cancelled start also runs this cleanup
        // before it is rethrown below.
        DebugLogger.logError("startSubmarineVpn(): error: ${e.message}")
        activity.connectionMode = ConnectionMode.NONE
        activity.startService(Intent(activity, MyVpnService::class.java).apply { action = "com.soltanex.STOP_VPN" })
        activity.connectPending = false
        MainActivity.applyStateChange(activity, false, false, ProbeState.FAILED)
        // A cancelled start (the user's disconnect) ends here, with no toast.
        if (e is CancellationException) throw e
        if (!activity.headless) Toast.makeText(activity, "Ошибка подключения: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
