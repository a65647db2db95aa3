/*
 * Decides, after a short pause, whether to launch the notification permission prompt. Four guards
 * end the call early without logging: a non-null skipPrompt, a true granted or askedThisSession
 * state, or alreadyGranted. Otherwise it checks the runtime permission and reads the prompted
 * pref, then maps both to a PermissionSkip value that either logs a status line or launches the
 * request. It reads the states and the pref but writes none of them.
 */
package app.ui3

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import app.vpn.PermissionSkip
import app.vpn.ProtocolUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class NotificationPermissionRequest(
    private val skipPrompt: String?,
    private val alreadyGranted: Boolean,
    private val ctx: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val granted: MutableState<Boolean>,
    private val askedThisSession: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (skipPrompt != null) {
            return
        }
        if (granted.value) {
            return
        }
        if (askedThisSession.value) {
            return
        }
        if (alreadyGranted) {
            return
        }
        // If the coroutine is cancelled during this delay, CancellationException ends the call,
        // and nothing is logged or launched.
        delay(800L)
        val sdk = Build.VERSION.SDK_INT
        val grantedNow: Boolean
        // Below API 33 the permission does not exist and is treated as granted.
        if (sdk >= 33) {
            grantedNow = ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
        } else {
            grantedNow = true
        }
        val prompted = AppPrefs.prefs.getBoolean("notif_permission_prompted", false)
        // Ask only once; after that a missing permission counts as denied.
        val decision = if (sdk >= 33 && !grantedNow) {
            // Example: on API 34 with the permission missing and the pref unset, this gives ASK;
            // with the pref true, it gives SKIP.
            if (prompted) PermissionSkip.SKIP else PermissionSkip.ASK
        } else {
            PermissionSkip.ALREADY
        }
        when (decision) {
            PermissionSkip.ALREADY -> {
                DebugLogger.logInfo(ProtocolUtils.notificationPermissionUiLine("already", "neon_home", false))
            }
            PermissionSkip.SKIP -> {
                DebugLogger.logInfo(ProtocolUtils.notificationPermissionUiLine("denied", "neon_home", false))
            }
            PermissionSkip.ASK -> {
                // Only this branch logs nothing; the launcher receives the permission name and the
                // result comes back through it.
                launcher.launch("android.permission.POST_NOTIFICATIONS")
            }
        }
    }
}
