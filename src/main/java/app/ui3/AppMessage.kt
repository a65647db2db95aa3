/*
 * Holds one inbox message from a server reply, with helpers to order messages by severity and
 * state and to format times. parseMessages builds the list, and httpUrl and severityRank derive
 * values from a single message.
 */
package app.ui3

import org.json.JSONObject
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

    /** critical above warning above the rest: the inbox lists the graver first. */
    val severityRank: Int
        get() = when (severity) { "critical" -> 2; "warning" -> 1; else -> 0 }

    companion object {
        /** A message's state only moves up: new, read, snoozed, dismissed; anything else ranks below new. */
        fun stateRank(state: String): Int = listOf("new", "read", "snoozed", "dismissed").indexOf(state)

        /** The messages of an inbox reply {"messages":[...]}; null when it doesn't parse. */
        fun parseMessages(text: String): List<AppMessage>? = try {
            // A missing messages array, a non-object item or an item without an integer id throws,
            // so the whole reply becomes null rather than a partial list.
            val arr = JSONObject(text).getJSONArray("messages")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Gives null both for an absent key and for JSON null, so a missing optional field
                // is null rather than an empty string.
                fun str(k: String) = if (o.isNull(k)) null else o.optString(k)
                AppMessage(
                    o.getInt("id"), o.optString("title"), o.optString("body"), str("url"), str("url_label"),
                    o.optString("severity", "info"), o.optString("display"), o.optString("buttons"), o.optInt("snooze_days"),
                    o.optInt("priority"), o.optString("state", "new"), str("snooze_until"), o.optBoolean("show_popup"),
                    o.optString("created_at"),
                )
            }
        } catch (_: Exception) { null }

        /**
         * Formats a day, a full Russian month name and 24-hour time, in the system zone read when
         * the companion is initialised.
         */
        @JvmField
        val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM, HH:mm", Locale("ru"))
            .withZone(ZoneId.systemDefault())
    }
}
