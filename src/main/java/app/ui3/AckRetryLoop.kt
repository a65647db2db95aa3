package app.ui3

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Если [demoStatus] не задан — раз в 60 с обновляет inbox (сначала досылает очередь ack'ов) на IO-потоке. */
internal suspend fun ackRetryLoop(demoStatus: String?, context: Context) {
    // With a demo status set it returns at once. Otherwise it loops until cancelled, and the first run
    // comes after 60 s.
    if (demoStatus != null) return
    delay(60_000L)
    while (true) {
        withContext(Dispatchers.IO) { InboxRepository.refreshInbox(context) }
        delay(60_000L)
    }
}
