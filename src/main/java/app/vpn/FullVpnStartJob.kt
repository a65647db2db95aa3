/*
 * Sends three start commands to the VPN service in a fixed order, pausing after each one. It then
 * marks the activity as connected, starts its stats timers and health probing, and refreshes the
 * tile. The pauses only pace the commands and never confirm that a stage came up. Any exception
 * along the way resets the pending and in-progress flags, applies the disconnected state, logs the
 * error and shows a long toast.
 */
package app.vpn

import android.content.Intent
import android.widget.Toast
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import kotlinx.coroutines.delay

/**
 * Full VPN mode: starts the TUN interface, the Xray binary and hev-socks5-tunnel in turn
 * through MyVpnService, then marks the activity as connected in VPN Reality mode.
 */
internal class FullVpnStartJob(
    private val activity: MainActivity,
    private val profile: VpnServerInfo
) {
    suspend fun run() {
        try {
            // Step 1: Establish TUN interface
            val vpnIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_VPN"
                // These extras carry the selected profile's connection parameters for the TUN
                // setup command.
                putExtra("vpn_mode", true)
                putExtra("vpn_host", profile.host)
                putExtra("vpn_port", profile.port)
                putExtra("vpn_sni", profile.sni)
                putExtra("vpn_pbk", profile.pbk)
                putExtra("vpn_sid", profile.sid)
            }
            activity.startVpnService(vpnIntent)
            // This is a fixed wait rather than a readiness check, so a slow service may still be
            // setting up when the next command arrives.
            delay(500)

            // Step 2: Start the xray binary
            val xrayIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_XRAY"
            }
            activity.startVpnService(xrayIntent)
            delay(1000)

            // Step 3: Start hev-socks5-tunnel
            val hevIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_HEV"
                putExtra("sfu_mode", true)
            }
            activity.startVpnService(hevIntent)
            delay(500)

            // These flags change only after all three commands were sent without throwing.
            activity.hasConnectIntent = true
            activity.connectInProgress = true
            activity.connectPending = false
            activity.connectionMode = ConnectionMode.VPN_REALITY
            DebugLogger.logInfo("startFullVpnMode(): VPN Reality connected successfully")
            activity.updateServiceNotification("VPN подключено")
            activity.applyStateChange(true)
            activity.startStatsTimers()
            activity.startHealthProbing()
            VpnTileService.requestListeningStateUpdate(activity)

            // The label is "x5_reality" only for config type "x5". A null config gives "reality"
            // with a null uid.
            val protoVl = if (activity.activeConfig?.type == "x5") "x5_reality" else "reality"
            activity.reportLinkEvent(protoVl, activity.activeConfig?.uid)
        } catch (e: Exception) {
            // Rolls the flags back so a new connect attempt is not blocked.
            activity.connectPending = false
            activity.connectInProgress = false
            activity.applyStateChange(false)
            DebugLogger.logException("startFullVpnMode() failed", e)
            Toast.makeText(
                activity,
                "VPN подключение не удалось: ${e.message}\nПопробуйте обычный режим",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
