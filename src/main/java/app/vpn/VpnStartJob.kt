/*
 * Starts the VPN from MainActivity by sending MyVpnService three start actions in a fixed order
 * with pauses between them. It then marks the activity connected in XHTTP mode and starts the
 * notification, stats timers, health probing, tile listening and link report. Any exception clears
 * the pending flag, switches the status off, logs the error and shows a toast.
 */
package app.vpn

import android.content.Intent
import android.widget.Toast
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import kotlinx.coroutines.delay

internal class VpnStartJob(private val activity: MainActivity) {

    suspend fun start() {
        try {
            activity.startVpnService(Intent(activity, MyVpnService::class.java).apply {
                this.action = "com.soltanex.START_VPN"
                putExtra("vpn_mode", false)
            })
            // Each step waits only a fixed time; nothing here checks that the service finished the
            // previous action.
            delay(500)

            activity.startVpnService(Intent(activity, MyVpnService::class.java).apply { action = "com.soltanex.START_XRAY" })
            delay(1000)

            activity.startVpnService(Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_HEV"
                putExtra("sfu_mode", true)
            })
            delay(500)

            activity.hasConnectIntent = true
            activity.connectInProgress = false
            activity.connectPending = false
            activity.connectionMode = ConnectionMode.XHTTP
            // Falls back to a fixed label when no config is active; the same name goes to the log
            // and to the notification.
            val cfgName = activity.activeConfig?.name ?: "Мобильный интернет"
            DebugLogger.logInfo("startFullVpn(): XHTTP connected successfully ($cfgName)")
            activity.updateServiceNotification(cfgName)
            activity.applyStateChange(status = true)
            activity.startStatsTimers()
            activity.startHealthProbing()
            VpnTileService.requestTileListening(activity)
            activity.reportLinkEvent("xhttp", activity.activeConfig?.uid)
        } catch (e: Exception) {
            // Only connectPending is reset on failure.
            activity.connectPending = false
            activity.applyStateChange(status = false)
            DebugLogger.logException("startFullVpn() failed", e)
            Toast.makeText(activity, "Connection failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
