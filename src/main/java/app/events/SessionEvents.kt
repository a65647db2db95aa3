/*
 * Builds key=value log lines for a session's start and end from its receipt.
 */
package app.events

import android.os.SystemClock
import app.ui3.ManualTerminalReceipt

/** The log lines of a user session's start and end. */
object SessionEvents {
    fun start(session: ManualTerminalReceipt, elapsedMs: Long, reason: String): String =
        "SESSION_START server_uid=${session.serverUid} endpoint=${session.serverName} episode=${session.intentEpisode} " +
            "elapsed=$elapsedMs reason=$reason"

    /**
     * duration_ms subtracts raisedAtMs from elapsedRealtime, so both must share that clock; a null
     * reason prints as null.
     */
    fun end(session: ManualTerminalReceipt, episode: Long, reason: String?): String =
        "SESSION_END server_uid=${session.serverUid} episode=$episode " +
            "duration_ms=${SystemClock.elapsedRealtime() - session.raisedAtMs} reason=$reason"
}
