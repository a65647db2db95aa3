package app.vpn

import android.content.Intent
import android.widget.Toast
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import vpnr.Vpnr

internal suspend fun startSfuBunkerTask(scope: CoroutineScope, activity: MainActivity, userId: String, vkLink: String) {
    try {
        activity.connectPending = true
        activity.applyStateChange(false)
        // Progress polling runs only while the SFU start job runs; finally cancels it even if the
        // job throws.
        val progressJob = scope.launch(block = StatusPollLoop(System.currentTimeMillis(), activity, userId))
        val error = try {
            withContext(Dispatchers.IO, SfuStartJob(vkLink))
        } finally {
            progressJob.cancel()
        }
        // A non-empty error means the start failed, and the flow falls through to the TURN
        // fallback.
        if (error.length > 0) {
            DebugLogger.logWarn("startSfuBunker(): SFU failed: " + error + ", falling back to VK TURN")
            activity.connectPending = false
            delay(1500L)
        } else {
            val ready = withContext(Dispatchers.IO, SfuReadyCheck()) as Boolean
            if (ready) {
                DebugLogger.logInfo("startSfuBunker(): SFU SOCKS5 ready, starting VPN infrastructure")
                // The VPN start intent goes first and the HEV start intent follows after 500 ms.
                val intent1 = Intent(activity, MyVpnService::class.java)
                intent1.setAction("com.soltanex.START_VPN")
                intent1.putExtra("vpn_mode", false)
                intent1.putExtra("bunker_mode", true)
                intent1.putExtra("sfu_mode", true)
                activity.startVpnService(intent1)
                delay(500L)
                val intent2 = Intent(activity, MyVpnService::class.java)
                intent2.setAction("com.soltanex.START_HEV")
                intent2.putExtra("sfu_mode", true)
                intent2.putExtra("socks_port", SFU_SOCKS_PORT)
                activity.startVpnService(intent2)
                delay(500L)
                activity.hasConnectIntent = true
                activity.connectInProgress = false
                activity.connectPending = false
                activity.connectionMode = ConnectionMode.BUNKER
                DebugLogger.logInfo("startSfuBunker(): SFU Bunker connected via " + vkLink)
                activity.updateServiceNotification("Бункер (" + userId + ")")
                activity.applyStateChange(true)
                activity.startStatsTimers()
                val oldJob = activity.bunkerJob
                if (oldJob != null) oldJob.cancel()
                // The previous heartbeat is cancelled before replacement. The new job runs in its
                // own IO scope, which cancelling the caller's scope does not stop.
                activity.bunkerJob = CoroutineScope(Dispatchers.IO).launch(block = SfuHeartbeatJob(activity))
                VpnWakeHelper.requestTileListening(activity)
                activity.reportLinkEvent("bunker_sfu", null)
                // Success returns here, so startTurnBunker2 runs only after a failed or unready
                // SFU.
                return
            }
            DebugLogger.logWarn("startSfuBunker(): SFU SOCKS5 not ready in 30s, falling back to VK TURN")
            // Stop errors are ignored so the fallback still runs.
            try {
                Vpnr.stopSfu()
            } catch (e2: Exception) {
            }
            activity.connectPending = false
            delay(1500L)
        }
        activity.startTurnBunker2()
    } catch (e: Exception) {
        activity.connectPending = false
        activity.applyStateChange(false)
        try {
            Vpnr.stopSfu()
        } catch (e2: Exception) {
        }
        DebugLogger.logException("startSfuBunker() failed", e)
        // A cancelled start (the user's disconnect) ends here, with no toast and no TURN fallback.
        if (e is CancellationException) throw e
        // The exception path also falls back to TURN.
        Toast.makeText(activity, "SFU: " + e.message + "\nПереключаюсь на VK...", Toast.LENGTH_SHORT).show()
        activity.startTurnBunker2()
    }
}

/** The local SOCKS5 port the SFU client serves; hev uses it in place of Xray's (START_HEV extra socks_port). */
internal const val SFU_SOCKS_PORT = 10840

/** Shows how long the SFU start has taken, once a second, until cancelled. */
internal fun StatusPollLoop(startMs: Long, activity: MainActivity, userId: String): suspend CoroutineScope.() -> Unit = {
    while (isActive) {
        activity.setStatusText("Бункер ($userId): ${(System.currentTimeMillis() - startMs) / 1000} с...")
        delay(1000L)
    }
}

/** Joins the call at [vkLink] through the SFU and serves its SOCKS5 port: "" or the error text. */
internal fun SfuStartJob(vkLink: String): suspend CoroutineScope.() -> String = {
    Vpnr.startSfu(vkLink, "127.0.0.1:$SFU_SOCKS_PORT")
}

/** True once the SFU's SOCKS5 port answers a greeting (no auth), polled twice a second for up to 30 s. */
internal fun SfuReadyCheck(): suspend CoroutineScope.() -> Boolean = {
    var ready = false
    val end = System.currentTimeMillis() + 30_000L
    while (!ready && System.currentTimeMillis() < end) {
        ready = try {
            Socket().use { s ->
                s.connect(InetSocketAddress("127.0.0.1", SFU_SOCKS_PORT), 1000)
                s.getOutputStream().write(byteArrayOf(5, 1, 0))
                val reply = ByteArray(2)
                s.getInputStream().read(reply) == 2 && reply[0].toInt() == 5 && reply[1].toInt() == 0
            }
        } catch (e: Exception) {
            false
        }
        if (!ready) delay(500L)
    }
    ready
}

/** Checks the SFU session every 10 s while in Bunker mode; when it is gone, SfuDisconnectHandler ends the connection. */
internal fun SfuHeartbeatJob(activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    while (isActive && activity.connectionMode == ConnectionMode.BUNKER) {
        delay(10000L)
        if (activity.connectionMode == ConnectionMode.BUNKER && !Vpnr.isSfuRunning()) {
            DebugLogger.logWarn("SFU heartbeat: session lost")
            withContext(Dispatchers.Main) { activity.launchUi(SfuDisconnectHandler(activity, null)) }
            break
        }
    }
}
