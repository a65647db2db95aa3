package app.ui3

import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import app.events.SessionEvents
import app.store.SessionStore
import app.vpn.TransferLogSink

/** Маркеры начала и конца пользовательской сессии в журнале. */
object SessionLog {
    val sessionState = mutableStateOf<ManualTerminalReceipt?>(null)

    val sessionStore = SessionStore(TransferLogSink(6), TransferLogSink(7), TransferLogSink(8))

    /** Начинает новый эпизод и закрывает текущую сессию маркером конца с причиной [reason]. */
    fun startNewEpisode(reason: String?) {
        synchronized(sessionStore.lock) {
            // The episode counter grows even when no session is open, so a later startSession on
            // the same server is not treated as a duplicate.
            sessionStore.counter += 1L
            val resp = sessionStore.current.get()
            if (resp != null) {
                sessionStore.setCurrent(null)
                // The end marker carries the already incremented episode number.
                TransferLogSink.writeLine(SessionEvents.end(resp, sessionStore.counter, reason))
            }
        }
    }

    /** Закрывает текущую сессию маркером конца с причиной [reason]; без сессии ничего не пишет. */
    fun endSession(reason: String?) {
        // The episode counter is left unchanged, and with no open session this call is a no-op.
        synchronized(sessionStore.lock) {
            val resp = sessionStore.current.get()
            if (resp != null) {
                sessionStore.setCurrent(null)
                TransferLogSink.writeLine(SessionEvents.end(resp, sessionStore.counter, reason))
                return
            }
        }
    }

    fun currentSession(): ManualTerminalReceipt? = sessionState.value

    /** Закрывает текущую сессию, если выбран другой сервер. */
    fun changeSelection(newUid: String) {
        synchronized(sessionStore.lock) {
            val resp = sessionStore.current.get()
            if (resp != null) {
                // already at this UID, nothing to change
                if (resp.serverUid == newUid) return
                sessionStore.setCurrent(null)
                TransferLogSink.writeLine(SessionEvents.end(resp, sessionStore.counter, "selection_changed"))
                return
            }
        }
    }

    /**
     * Фиксация session_start. Для той же пары (server_uid, эпизод) повторный старт не пишется.
     */
    fun startSession(server: String?, endpoint: String?, reason: String) {
        synchronized(sessionStore.lock) {
            // A null or blank server writes nothing and leaves the current session in place.
            if (!server.isNullOrBlank()) {
                val elapsedTime = SystemClock.elapsedRealtime()
                val resp = sessionStore.current.get()
                // A start on a different server, or in a new episode, replaces the current session
                // without writing an end marker for it.
                if (resp != null && resp.serverUid == server && resp.intentEpisode == sessionStore.counter) {
                    // same intent episode + same server → keep existing session_start
                    return
                }
                val receipt = ManualTerminalReceipt(server, endpoint.orEmpty(), sessionStore.counter, elapsedTime)
                sessionStore.setCurrent(receipt)
                TransferLogSink.writeLine(SessionEvents.start(receipt, elapsedTime, reason))
                return
            }
        }
    }
}
