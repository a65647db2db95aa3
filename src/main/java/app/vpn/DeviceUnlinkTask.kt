/*
 * Unlinks this device from its account on the server and resets the local link state. The POST
 * runs on the caller's dispatcher. Only the final block switches to the main thread, where the
 * dialog is dismissed and the outcome is shown either way.
 */
package app.vpn

import android.app.ProgressDialog
import android.widget.Toast
import app.net.route.ApiRouteClient
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts the device unlink request; then, on the main thread, dismisses the
 * progress dialog, clears the link state on success and shows the result.
 */
internal suspend fun runDeviceUnlink(activity: MainActivity, progressDialog: ProgressDialog?) {
    var ok = false
    try {
        val body = """{"device":"${activity.deviceId()}"}""".toByteArray(Charsets.UTF_8)
        val resp = ApiClient(ApiRouteClient(activity)).post(
            "/api/apk/device/unlink",
            activity.deviceId(),
            body,
            "application/json",
            LogCallback(14)
        )
        // A null response counts as rc -1. Only HTTP 200 sets ok, and any exception leaves ok
        // false.
        val rc = resp?.code ?: -1
        AppLog.info("unlinkDevice: rc=$rc")
        ok = (rc == 200)
    } catch (e: Exception) {
        AppLog.error("unlinkDevice error: ${e.message}")
    }

    withContext(Dispatchers.Main) {
        progressDialog?.dismiss()
        if (ok) {
            // On success every stored link, quota, expiry, owner and friend field is reset to
            // empty, zero or false before the UI is refreshed.
            AppPrefs.setLinked(false)
            AppPrefs.setLinkedUsername("")
            AppPrefs.remainingGb = 0f
            AppPrefs.setTotalGb(0f)
            AppPrefs.expiresAt = ""
            AppPrefs.setDeviceUuid("")
            AppPrefs.ownerUserId = 0L
            AppPrefs.prefs.edit().putBoolean("is_friend_device", false).apply()
            AppPrefs.prefs.edit().putString("friend_token", "").apply()
            AppPrefs.setPendingFriendToken("")
            activity.updateLinkUi()
            Toast.makeText(activity, "Устройство удалено", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "Ошибка удаления", Toast.LENGTH_SHORT).show()
        }
        // Headless launches close the activity whether or not the unlink succeeded.
        if (activity.headless) activity.closeActivity()
    }
}
