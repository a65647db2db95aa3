package app.tasks

import app.callbacks.SelectionCallback
import app.ui3.DeadServerAlert
import app.ui3.HealthWatchdog
import app.ui3.ServerApi
import app.ui3.ServerKeys
import app.vpn.AppPrefs

// Shared no-argument action: kind selects the behaviour, payload is the captured value.
class LazyAction(@JvmField val kind: Int, @JvmField val payload: Any?) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        2 -> {
            val body = payload as String
            // Removes the stored log body only while it is still the expected one.
            synchronized(AppPrefs) {
                // Holding the AppPrefs lock, a body written after this one was captured is kept;
                // the result is commit's outcome or false.
                if (AppPrefs.prefs.getString("pending_log_body", "") == body) {
                    // commit writes synchronously, so the removal is stored before the lock is
                    // released.
                    AppPrefs.prefs.edit().remove("pending_log_body").commit()
                } else {
                    false
                }
            }
        }
        3 -> {
            val alert = payload as DeadServerAlert
            val tracker = HealthWatchdog.alertController
            synchronized(tracker.lock) {
                // Non-empty keys outside the excluded set are persisted; the rest are kept for this session only.
                val persistedKey = alert.key.takeIf { it.isNotEmpty() && !ServerKeys.excluded.contains(it) }
                if (persistedKey != null) {
                    try {
                        ServerApi.dismissDeadServerAlert(persistedKey)
                    } catch (e: Exception) {
                    }
                } else {
                    tracker.pending.set(Pair(alert.key, alert.generation))
                }
                tracker.setCurrent(null)
                // The last value records which path ran, persisted dismissal or session-only.
                tracker.record("clear", alert, alert.generation, "-", -1, if (persistedKey != null) "dismissed-persist" else "dismissed-session")
            }
            Unit
        }

        4 -> {
            val callback = payload as SelectionCallback
            callback.select("", "\u0410\u0432\u0442\u043e\u0432\u044b\u0431\u043e\u0440", true)
            Unit
        }

        // Kinds 0, 1, 5 and the rest belong to libraries (VK ID, lifecycle, a task host), not to
        // the app; here they do nothing.
        else -> Unit
    }

}
