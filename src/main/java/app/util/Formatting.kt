package app.util

/** Texts of durations, speeds and byte counts on the home screen and the settings sheet. */
object Formatting {
    fun formatDuration(ms: Long): String {
        val s = ms / 1000
        return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    fun formatSpeed(bytesPerPoll: Long): String = formatBytes(bytesPerPoll) + "/с"

    fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes Б"
        bytes < 1024 * 1024 -> "%.1f КБ".format(bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> "%.1f МБ".format(bytes / (1024.0 * 1024))
        else -> "%.2f ГБ".format(bytes / (1024.0 * 1024 * 1024))
    }
}

typealias Formats = Formatting
