/*
 * Waits 300 ms, then starts the "tier-fail" cascade only if the generation is still latest, the
 * VPN is wanted on and nothing is connected.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.delay

class TierFailureCheck(private val activity: MainActivity) {
    suspend fun run() {
        delay(300)
        if (activity.isLatestGeneration() && AppPrefs.vpnUserWantsOn && !activity.hasActiveConnection()) {
            activity.startCascade("tier-fail", false)
        }
    }
}
