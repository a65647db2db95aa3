package app.tasks

import androidx.compose.runtime.MutableState

import app.ui3.PendingUpdate
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import app.vpn.UpdateSurface

// Shared no-argument action: kind selects the behaviour, first and second are the captured values.
class DeferredAction(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        5 -> {
            val update = first as PendingUpdate
            @Suppress("UNCHECKED_CAST")
            val surface = second as MutableState<UpdateSurface>
            // Snooze the pending update for one day.
            val until = System.currentTimeMillis() + 86400000L
            val version = update.version
            // Version and end time go in two separate apply() edits, each written to disk
            // asynchronously.
            AppPrefs.prefs.edit().putInt("pending_update_snoozed_version", version).apply()
            AppPrefs.prefs.edit().putLong("pending_update_snoozed_until", until).apply()
            surface.value = UpdateSurface.BANNER
            DebugLogger.info("UPDATE_SURFACE action=later version=" + version + " snoozed_until=" + until)
            Unit
        }
        9 -> {
            val platform = first as String
            @Suppress("UNCHECKED_CAST")
            val state = second as MutableState<String>
            // The state is updated first, then the platform is persisted under "bunker_platform".
            state.value = platform
            AppPrefs.prefs.edit().putString("bunker_platform", platform).apply()
            Unit
        }
        // Kinds 0-4, 6-8 and 10 on (VK ID SDK callbacks, transport apply, the UI's state setters) use names nothing in the
        // build defines; they are kept out of it in offbuild/java/app/tasks/DeferredActionKinds.kt.
        else -> throw IllegalArgumentException("DeferredAction kind $kind")
    }
}
