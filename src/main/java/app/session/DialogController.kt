package app.session

import androidx.compose.runtime.MutableState
import app.ui3.DeadServerAlert
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import java.util.concurrent.atomic.AtomicReference

/**
 * The dead-server alert that is up, the one dismissed for this session only, and the log of both.
 * [shown] is the state the screens read; setCurrent keeps it equal to current.
 */
class DialogController(val shown: MutableState<Any?>) {
    var callback: Any? = null
    var lock: Any = Any()
    var current = AtomicReference<DeadServerAlert?>(null)
    /** (key, generation) of the alert dismissed without persisting its key. */
    var pending = AtomicReference<Any?>(null)

    fun setCurrent(alert: DeadServerAlert?) {
        current.set(alert)
        shown.value = alert
    }

    /** Dismissed for good (its key is in the prefs) or for this generation. */
    fun isDismissed(alert: DeadServerAlert): Boolean =
        (AppPrefs.prefs.getStringSet("dismissed_dead_server_alerts", emptySet()) ?: emptySet()).contains(alert.key) ||
            pending.get() == Pair(alert.key, alert.generation)

    fun record(event: String, alert: DeadServerAlert, generation: Long, cls: String, code: Int, reason: String?) {
        DebugLogger.logInfo("DEAD_SERVER_ALERT event=$event key=${alert.key} generation=${alert.generation} current=$generation class=$cls code=$code reason=$reason")
    }

    fun log(event: String, alert: DeadServerAlert, generation: Long, cls: String, code: Int, reason: String?) =
        record(event, alert, generation, cls, code, reason)
}
