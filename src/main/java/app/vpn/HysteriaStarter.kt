/*
 * Runs the connect sequence for one Hysteria server. It marks the activity as connecting, starts
 * the tunnel inline, then runs SpeedVerifier on the IO dispatcher. If the check passes, it records
 * the server as last working and starts the stats, health probing and tile listening. If the check
 * fails or anything throws, it sets the mode back to NONE, sends STOP_VPN to MyVpnService and
 * shows the disconnected state.
 */
package app.vpn

import android.content.Intent
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the Hysteria2 VPN, verifies the connection and updates the UI state.
 */
internal suspend fun startHysteriaVpn(
    activity: MainActivity,
    server: ServerInfo,
) {
    try {
        // connectPending stays true until one of the three exit paths below clears it.
        activity.connectPending = true
        MainActivity.applyStateChange(activity, connecting = true, connected = false, direction = 1)

        MainActivity.startHysteriaInline(activity, server)
        activity.connectionMode = ConnectionMode.HYSTERIA
        activity.setActiveConfig(server)

        // Verification runs off the main thread, and its Boolean picks which branch runs.
        val result = withContext(Dispatchers.IO) { SpeedVerifier()(activity) }

        if (result) {
            activity.connectInProgress = false
            activity.hasConnectIntent = true
            activity.connectPending = false
            AppPrefs.setLastWorkingServerHost("${server.host}:${server.port}")
            // Locale.US keeps the yyyy-MM-dd stamp in ASCII digits whatever the device locale is.
            val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            AppPrefs.prefs.edit().putString("last_autoselect_date", todayDate).apply()

            activity.updateServiceNotification("⚡ Hysteria")
            MainActivity.applyStateChange(activity, connecting = false, connected = true, direction = 2)
            activity.startStatsTimers()
            MainActivity.startHealthProbing(activity)
            VpnTileService.requestTileListening(activity)
            activity.reportLinkEvent("hysteria", server.uid)
            DebugLogger.logInfo("startHysteriaVpn(): connected and verified")
        } else {
            DebugLogger.logWarn("startHysteriaVpn(): verification failed")
            activity.connectionMode = ConnectionMode.NONE
            // The tunnel was already started before the check, so the service is asked to stop it.
            activity.startService(Intent(activity, MyVpnService::class.java).apply { action = "com.soltanex.STOP_VPN" })
            activity.connectPending = false
            MainActivity.applyStateChange(activity, connecting = false, connected = false, direction = 3)
        }
    } catch (e: Exception) {
        // An exception from starting or verifying ends in the same teardown as a failed check.
        DebugLogger.logError("startHysteriaVpn(): error: ${e.message}")
        activity.connectionMode = ConnectionMode.NONE
        activity.startService(Intent(activity, MyVpnService::class.java).apply { action = "com.soltanex.STOP_VPN" })
        activity.connectPending = false
        MainActivity.applyStateChange(activity, connecting = false, connected = false, direction = 3)
    }
}
