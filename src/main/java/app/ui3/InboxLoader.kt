/*
 * Restores cached inbox messages from preferences into InboxRepository, sorted by its message
 * order. A blank cache or a null parse result leaves the current messages untouched.
 */
package app.ui3

import app.vpn.AppPrefs
import kotlinx.coroutines.CoroutineScope

// Inbox: загрузка кэша сообщений из SharedPreferences
internal val InboxLoader: suspend CoroutineScope.() -> Unit = {
    val json = AppPrefs.prefs.getString("inbox_json", "") ?: ""
    if (json.isNotBlank()) {
        val list = AppMessage.parseMessages(json)
        if (list != null) {
            InboxRepository.messages.value = list.sortedWith(InboxRepository.messageOrder)
        }
    }
}
