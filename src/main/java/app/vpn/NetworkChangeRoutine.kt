/*
 * On a network change, waits 800 ms and then acts only if a connection is still wanted and nothing
 * else is connecting, reconnecting, fetching or tunneled. It then clears the saved cascade step
 * and tries an optimistic tier connect before requesting a full reconnect.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class NetworkChangeRoutine(private val activity: MainActivity) {
    suspend fun start(scope: CoroutineScope) {
        delay(800L)
        if (scope.isActive && (this.activity.hasConnectIntent || this.activity.connectInProgress) && !this.activity.isDisconnecting && !this.activity.isConnecting && !this.activity.reconnectInProgress && !this.activity.fetching && !this.activity.hasActiveTunnel() && this.activity.isLatestGeneration()) {
            AppPrefs.setLastCascadeStep("")
            AppPrefs.setLastCascadeStepAt(0L)
            if (!this.activity.connectTierOptimistic("netchange")) {
                MainActivity.requestReconnect(this.activity, "netchange")
            }
        }
    }
}
