package app.ui3

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import app.vpn.AppState
import app.vpn.DebugLogger
import app.vpn.LogcatReader
import app.vpn.Outbox
import java.io.File
import java.util.Base64
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Состояние сбора и отправки логов. */
object LogCollector {
    val pendingCount = mutableStateOf(0)
    val collectingState = mutableStateOf(false)
    val sendingState = mutableStateOf(false)
    /** Строка состояния сбора логов. */
    val statusText = mutableStateOf("")

    val progress = mutableStateOf(0)
    val failedState = mutableStateOf(false)
    val cancelledState = mutableStateOf(false)
    /** Метки этапов. */
    val stages = listOf("СЕЛ", "ВПНР", "САБ")
    /** Счётчики по этапам. */
    val stageCounts = mutableStateMapOf<String, Int>()

    /** Сброс счётчиков и флагов перед началом сбора логов. */
    fun startCollection() {
        // All three stage keys are reset to 0, even ones that were absent, so readers always find
        // every stage.
        stageCounts.clear(); for (s in stages) stageCounts[s] = 0
        progress.value = 0
        statusText.value = "Сбор логов…"
        // Sending and collecting are both raised together. failedState and cancelledState are
        // cleared so a previous attempt's outcome does not show.
        sendingState.value = true
        failedState.value = false
        cancelledState.value = false
        collectingState.value = true
    }

    /** Однострочное состояние («Сбор логов…»). */
    fun setStatus(text: String) { statusText.value = text }

    /**
     * The body of a log packet: the debug log, then this process's logcat (LogcatReader keeps its
     * last 900 000 characters), cut to the newest 96 KiB (98 304 bytes) at a line start.
     */
    fun collectForUpload(context: Context): ByteArray {
        val logcat = Ref.ObjectRef<String>().apply { element = "" }
        try {
            val process = ProcessBuilder("logcat", "-d", "--pid=${android.os.Process.myPid()}").redirectErrorStream(true).start()
            LogcatReader(0, logcat, process, false).run()
        } catch (_: Exception) {}
        val log = DebugLogger.debugLogFile ?: File(context.cacheDir, "debug_log.txt")
        val bytes = (log.takeIf { it.isFile }?.readText().orEmpty() + "\n=== LOGCAT ===\n" + logcat.element).toByteArray(Charsets.UTF_8)
        return if (bytes.size <= 98304) bytes
        else String(bytes, bytes.size - 98304, 98304, Charsets.UTF_8).substringAfter('\n').toByteArray(Charsets.UTF_8)
    }

    /**
     * The body of the ticket sent with the logs: device info and the screenshot file, if there is
     * one, as base64. It is written to cacheDir/pending_ticket.json first, so a ticket that never
     * reached the outbox is taken over by the next run's migration.
     */
    fun collectTicketForUpload(context: Context, screenshot: File): ByteArray {
        val json = JSONObject()
            .put("message", "Скриншот к логам")
            .put("device_info", AppState.describeDevice(context))
            .put("timestamp", System.currentTimeMillis())
        if (screenshot.isFile) json.put("screenshot_b64", Base64.getEncoder().encodeToString(screenshot.readBytes()))
        val body = json.toString().toByteArray(Charsets.UTF_8)
        Outbox.writeAtomically(File(context.cacheDir, "pending_ticket.json")) { it.write(body) }
        return body
    }
}
