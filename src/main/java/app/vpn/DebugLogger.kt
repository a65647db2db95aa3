package app.vpn

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's debug log: each line goes to logcat and to debug_log.txt in the directory given to
 * init, which sending logs reads later. Lines look like "2026-12-16 10:00:00.000 I: message".
 */
object DebugLogger : StringConsumer {
    private const val MAX_BYTES = 2L * 1024 * 1024

    @Volatile
    var debugLogFile: File? = null
        private set

    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(dir: File) {
        dir.mkdirs()
        debugLogFile = File(dir, "debug_log.txt")
    }

    @Synchronized
    private fun write(level: Char, message: String, error: Throwable? = null) {
        val text = if (error == null) message else "$message: ${Log.getStackTraceString(error)}"
        Log.println(if (level == 'E') Log.ERROR else if (level == 'W') Log.WARN else Log.INFO, "VPNR", text)
        val file = debugLogFile ?: return
        runCatching {
            // The file keeps the newest part: past the cap the older half is dropped.
            if (file.length() > MAX_BYTES) file.writeText(file.readText().takeLast((MAX_BYTES / 2).toInt()))
            file.appendText("${time.format(Date())} $level: $text\n")
        }
    }

    override fun accept(str: String) = logInfo(str)

    fun log(message: String) = write('I', message)
    fun info(message: String) = write('I', message)
    fun debug(message: String) = write('D', message)
    fun error(message: String) = write('E', message)
    fun logInfo(message: String) = write('I', message)
    fun logDebug(message: String) = write('D', message)
    fun logWarn(message: String) = write('W', message)
    fun logError(message: String) = write('E', message)
    fun logHev(message: String) = write('I', "[HEV] $message")
    fun logException(message: String, error: Throwable) = write('E', message, error)
    fun logFailure(message: String, error: Throwable?) = write('E', message, error)
}

/** Older name of the debug log, kept by AppPrefs. */
typealias DebugLog = DebugLogger

/** The update and account code's name for the debug log; hands each line on to DebugLogger. */
object AppLog {
    @JvmStatic fun info(message: String) = DebugLogger.logInfo(message)
    @JvmStatic fun warn(message: String) = DebugLogger.logWarn(message)
    @JvmStatic fun error(message: String) = DebugLogger.logError(message)
    @JvmStatic fun log(message: String) = DebugLogger.logInfo(message)
}

/** The connect code's name for the debug log; hands each line on to DebugLogger. */
object Logger {
    val AppLog = app.vpn.AppLog
    fun info(message: String) = DebugLogger.logInfo(message)
    fun logInfo(message: String) = DebugLogger.logInfo(message)
    fun warn(message: String) = DebugLogger.logWarn(message)
    fun logWarn(message: String) = DebugLogger.logWarn(message)
    fun error(message: String) = DebugLogger.logError(message)
    fun logException(message: String, error: Throwable) = DebugLogger.logException(message, error)
}
