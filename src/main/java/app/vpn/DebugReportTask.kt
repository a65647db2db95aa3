/*
 * Assembles the report on the caller's thread when invoked. One JSONObject takes the message and a
 * plain-text device block, gains logs only when includeDeepLogs is set and a screenshot only when
 * bytes were given, and is serialised once at the end.
 */
package app.vpn

import android.os.Build
import android.util.Base64
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import org.json.JSONObject

/**
 * Сборка тела дебаг-репорта: сообщение пользователя, сведения об устройстве,
 * по запросу логи и скриншот. Результат — JSON в UTF-8.
 */
internal class DebugReportTask(
    private val userMessage: String,
    private val activity: MainActivity,
    private val includeDeepLogs: Boolean,
    private val screenshotBytes: ByteArray?,
) : () -> ByteArray {
    override fun invoke(): ByteArray {
        val reportJson = JSONObject()
        reportJson.put("message", userMessage)

        val deviceInfo = buildString {
            append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
            append("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append("Version: 391\n")
            // Only whether a device UUID is stored is reported, never its value.
            append("Identity: linked=${AppPrefs.isLinked()}, credentialPresent=${AppPrefs.deviceUuid.isNotEmpty()}\n")
            append("VPN running: ${MyVpnService.isRunning}\n")
            append("Mode: ${activity.connectionMode}\n")
            // The line labelled VPN Reality carries connectInProgress.
            append("VPN Reality: ${activity.connectInProgress}\n")
        }
        reportJson.put("device_info", deviceInfo)

        // Логи прикладываются только по явному запросу.
        if (includeDeepLogs) {
            val logData = activity.collectDiagnostics(null, isDebugReport = true)
            reportJson.put("logs", logData)
        }

        if (screenshotBytes != null) {
            // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
            val b64 = Base64.encodeToString(screenshotBytes, Base64.NO_WRAP)
            reportJson.put("screenshot_b64", b64)
        }

        return reportJson.toString().toByteArray(Charsets.UTF_8)
    }
}
