/*
 * Posts a pairing code as a JSON body to the device-link endpoint and reports the HTTP status on
 * the main thread. Any exception is logged and shown as an error toast.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun linkDeviceByCode(code: String, activity: MainActivity) {
    try {
        val body = JSONObject().put("code", code).toString().toByteArray()
        val response = MainActivity.postDeviceLink(activity, "/api/tv/pair/link", body)
        val code = response?.code

        withContext(Dispatchers.Main) {
            MainActivity.showDeviceSetupResult(code, activity)
        }
    } catch (e: Exception) {
        AppLog.info("linkDeviceByCode failed: ${e.message}")
        withContext(Dispatchers.Main) {
            MainActivity.showErrorToast(activity, e)
        }
    }
}
