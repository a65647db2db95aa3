/*
 * Posts this device's hardware id with the friend's device id, name and limit as JSON. It then
 * shows the response's status code on the main thread, or an error toast if anything throws.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the friend-device setup request and reports the result on the main thread.
 */
suspend fun friendSetup(activity: MainActivity, friendDeviceId: Int, name: String, limitGb: Float) {
    try {
        val body = JSONObject()
            .put("device", activity.getHwid())
            .put("friend_device_id", friendDeviceId)
            .put("name", name)
            .put("limit_gb", limitGb)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val resp = MainActivity.postApi(activity, "/api/apk/friend-setup", body)
        // A missing response passes a null code to showDeviceSetupResult.
        val code = resp?.code
        withContext(Dispatchers.Main) {
            MainActivity.showDeviceSetupResult(code, activity)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            MainActivity.showErrorToast(activity, e)
        }
    }
}
