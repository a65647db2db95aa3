/*
 * Watches the TURN link while the activity stays in BUNKER mode, checking every 10 seconds and
 * stopping when the coroutine is cancelled. After a drop it restarts TURN with the bunker settings
 * from AppPrefs, up to three tries. A successful restart resets the counter and launches the
 * resume coroutine. If TURN is still down after the third failed try, it launches the
 * connection-lost coroutine and ends. UI work is switched to Dispatchers.Main.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import vpnr.Vpnr

class BunkerHeartbeat(private val activity: MainActivity) {

    suspend fun run() {
        var reconnectAttempts = 0
        while (coroutineContext.isActive && activity.connectionMode == ConnectionMode.BUNKER) {
            delay(10000)
            // A throwing status check counts as TURN being down.
            val turnRunning = try { Vpnr.isTurnRunning() } catch (e: Exception) { false }
            if (turnRunning) {
                reconnectAttempts = 0
            } else {
                // Trace: three failed tries raise the counter to 3, and the next check that finds
                // TURN down ends the loop.
                if (reconnectAttempts >= 3) {
                    DebugLogger.logWarn("Bunker heartbeat: all reconnect attempts failed, disconnecting")
                    withContext(Dispatchers.Main) {
                        activity.launchUi(app.vpn.ConnectionLostToastCoroutine(activity, null))
                    }
                    break
                }
                reconnectAttempts++
                DebugLogger.logWarn("Bunker heartbeat: TURN dropped, reconnect attempt $reconnectAttempts/3")
                withContext(Dispatchers.Main) {
                    app.vpn.ActivityTask(activity, kotlin.jvm.internal.Ref.IntRef().apply { element = reconnectAttempts })
                }
                try {
                    val addr = AppPrefs.bunkerPeerAddr
                    val streams = AppPrefs.bunkerStreams
                    val linkUrl = AppPrefs.bunkerVkLink
                    val token = AppPrefs.bunkerVkToken
                    val err = if (token.isNotEmpty()) {
                        Vpnr.startTurnWithToken(linkUrl, addr, "127.0.0.1:9000", streams, token)
                    } else {
                        Vpnr.startTurn(linkUrl, addr, "127.0.0.1:9000", streams)
                    }
                    if (err.isEmpty()) {
                        DebugLogger.logInfo("Bunker heartbeat: TURN reconnected successfully")
                        reconnectAttempts = 0
                        withContext(Dispatchers.Main) { activity.launchUi(app.vpn.ActivityResumeCoroutine(activity, null)) }
                        // Reconnected: go straight to the next check without the retry pause
                        continue
                    } else {
                        DebugLogger.logWarn("Bunker heartbeat: reconnect failed: $err")
                    }
                } catch (e: Exception) {
                    DebugLogger.logError("Bunker heartbeat: reconnect error: ${e.message}")
                }
                // A failed or throwing try waits here on top of the 10-second loop delay, so
                // retries come about 15 seconds apart.
                delay(5000)
            }
        }
    }
}
