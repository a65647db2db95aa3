package app.ui3

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

data class AppMessage(
    val id: Int,
    val title: String,
    val body: String,
    val url: String?,
    val urlLabel: String?,
    val severity: String,
    val display: String,
    val buttons: String,
    val snoozeDays: Int,
    val priority: Int,
    val state: String,
    val snoozeUntil: String?,
    val showPopup: Boolean,
    val createdAt: String,
) {
    val httpUrl: String?
        get() {
            val u = url?.trim().orEmpty()
            if (!u.startsWith("http://") && !u.startsWith("https://")) return null
            return u
        }

    companion object {
        /**
         * Russian month names in the system time zone. An instant on the 5th at 14:30 local time
         * prints as "5 …, 14:30".
         */
        @JvmField
        val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru"))
            .withZone(ZoneId.systemDefault())
    }
}
