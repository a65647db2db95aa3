package app.store

import app.ui3.ManualTerminalReceipt
import app.ui3.SessionLog
import app.vpn.StringConsumer
import java.util.concurrent.atomic.AtomicReference

/**
 * The open user session of SessionLog and its episode counter, read and written under [lock];
 * setCurrent keeps SessionLog.sessionState equal to current. The sinks are the logs it was given.
 */
class SessionStore(val startLog: StringConsumer, val endLog: StringConsumer, val changeLog: StringConsumer) {
    val lock = Any()
    var counter = 0L
    val current = AtomicReference<ManualTerminalReceipt?>(null)

    fun setCurrent(session: ManualTerminalReceipt?) {
        current.set(session)
        SessionLog.sessionState.value = session
    }
}
