/*
 * Runs the activity's fast switch to a server with a 30-second limit. On timeout it clears the
 * disconnecting flag and the connection tracker, then enters recovery mode. Any other exception is
 * logged and only clears the flag.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class FastSwitchTimeout(
    private val server: ServerInfo,
    private val activity: MainActivity
) {

    suspend fun run() {
        try {
            withTimeout(30_000) {
                activity.fastSwitchCoroutine(server)
            }
        } catch (e: TimeoutCancellationException) {
            DebugLogger.logException("fastSwitchToServer: TIMEOUT 30s", e)
            activity.isDisconnecting = false
            activity.connectionTracker.clear()
            activity.enterRecoveryMode()
        } catch (e: Exception) {
            DebugLogger.logError("fastSwitchToServer: error: ${e.message}")
            activity.isDisconnecting = false
        }
    }
}
