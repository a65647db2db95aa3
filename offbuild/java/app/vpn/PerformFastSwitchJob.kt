/*
 * Runs a fast server switch under a 30-second limit and maps each outcome onto the activity's
 * state. A timeout leaves the activity marked connected in XHTTP mode with health probing started.
 * A cancellation is rethrown, and any other exception sends the activity into recovery mode.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun performFastSwitchJob(server: VpnServerInfo, activity: MainActivity, wipeCacheOnTakeoff: Boolean) {
    try {
        // withTimeout throws TimeoutCancellationException, which is a subclass of
        // CancellationException, so the timeout catch must stay ahead of the cancellation catch or
        // a timeout would be rethrown instead of handled.
        withTimeout(30_000L) {
            runFastSwitch(server, activity, wipeCacheOnTakeoff)
        }
    } catch (_: TimeoutCancellationException) {
        // Timeout fired — the connection hung.
        DebugLogger.logException("performFastSwitch: TIMEOUT after 30s, forcing XHTTP", null)
        // Both failure paths clear isDisconnecting before changing any other state.
        activity.isDisconnecting = false
        activity.connectionMode = ConnectionMode.XHTTP
        activity.connectInProgress = false
        activity.updateServiceNotification("Мобильный интернет")
        MainActivity.applyStateChange(activity, connected = true, loading = false, ProbeState.CHECKING)
        activity.startHealthProbing()
    } catch (e: CancellationException) {
        // A normal cancellation (the user's disconnect) propagates; it is no failure.
        throw e
    } catch (e: Exception) {
        DebugLogger.logError("performFastSwitch failed: ${e.message}")
        activity.isDisconnecting = false
        activity.enterRecoveryMode()
    }
}
