/*
 * Polls the device's networks every three seconds while the coroutine is active, the activity is
 * resumed and it is still the latest generation. As soon as a physical network is present, it
 * restarts the cascade on the main thread and returns. Between polls it refreshes the recovery UI
 * on the main thread. The shared attempt counter numbers the log lines and gates the waiting
 * alert.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import com.soltanex.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun NetworkRecoveryLoop(scope: CoroutineScope, activity: MainActivity, attempt: Ref.IntRef, startTime: Long) {
    while (scope.isActive && activity.isResumed && activity.isLatestGeneration()) {
        attempt.element++
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Failures from ConnectivityManager become null here, or an empty list below, so a poll
        // never throws and just counts as "no network".
        val activeNet = try { cm.activeNetwork } catch (e: Exception) { null }
        val active = activeNet?.let { MainActivity.describeNetwork(cm, it, true) }
        val all = try {
            // Networks that describeNetwork maps to null are dropped. The flag marks which entry
            // is the active network.
            cm.allNetworks.mapNotNull { net -> MainActivity.describeNetwork(cm, net, net == activeNet) }
        } catch (e: Exception) { emptyList() }
        // MyVpnService owns no network callback, so only the active and the other networks count.
        val presence = ProtocolUtils.resolvePresence(callback = null, active = active, allNetworks = all)
        DebugLogger.logInfo(ProtocolUtils.recoveryPhysicalPresentLine(presence))
        if (presence.info != null) {
            DebugLogger.logInfo("Recovery: network present -> restarting cascade from top (attempt ${attempt.element})")
            DebugLogger.logWarn("RECOVERY_ACTIVITY_CASCADE_START controller=${MainActivity.launchGeneration} ${ProtocolUtils.describePresence(presence)}")
            withContext(Dispatchers.Main) { activity.restartCascade() }
            // The loop ends after one restart, so a later outage needs a new call.
            return
        }
        withContext(Dispatchers.Main) { activity.updateRecoveryUi() }
        // The alert needs both more than five minutes elapsed and an attempt number that is a
        // multiple of 100. The counter comes from the caller, so its starting value decides which
        // attempts qualify. Counting from 0, attempt 100 comes after about 297 s of delays and may
        // fall just short of the limit, in which case the next alert chance is attempt 200.
        if (System.currentTimeMillis() - startTime > 5 * 60_000L && attempt.element % 100 == 0) {
            VpnServiceHelper.showAlertNotification(activity, "VPNR ждёт появления сети...")
        }
        DebugLogger.logDebug("Recovery: no network, waiting (attempt ${attempt.element})")
        kotlinx.coroutines.delay(3000)
    }
}
