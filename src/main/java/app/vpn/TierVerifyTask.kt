package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits 300 ms, then starts a fresh connection cascade if the VPN is wanted
 * but the transport tier is not verified yet.
 */
internal fun TierVerifyTask(activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    delay(300L)
    if (activity.isLatestGeneration() && AppPrefs.vpnUserWantsOn && !activity.isTierVerified) {
        // Rechecked after the delay: a newer generation, the user turning VPN off, or verification
        // since then skips the cascade.
        activity.startCascade("tier-unverified", false)
    }
}
