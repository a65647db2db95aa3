/*
 * Sends one report and returns nothing; every outcome is only logged.
 */
package app.vpn

import android.os.Build
import com.soltanex.MainActivity
import org.json.JSONObject

// Reports the device, model and OS version to /api/apk/link.
fun postDeviceModel(
    activity: MainActivity,
    androidId: String,
    model: String,
) {
    try {
        val json = JSONObject()
            .put("device", androidId)
            .put("model", model)
            .put("version", 391)
            .put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // A null response is logged as code -1, and any exception from building or sending is
        // caught and logged, so the caller never sees a failure.
        val code = activity.postToBackend("/api/apk/link", json.toString().toByteArray(Charsets.UTF_8))?.code ?: -1
        DebugLogger.logInfo("postDeviceModel: code=$code")
    } catch (e: Exception) {
        DebugLogger.logError("postDeviceModel error: ${e.message}")
    }
}
