/*
 * Builds a callback that takes a server uid. It records the uid and marks the selection as manual,
 * closes the selector and bumps the selection counter. It then flags the monitor as pending with a
 * timestamp and starts MainActivity with an apply-selection action that asks it to connect
 * afterward.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import app.ui3.SessionLog
import app.ui3.VpnStatusMonitor
import com.soltanex.MainActivity

/** Stores the selected server uid and asks MainActivity to apply it and connect. */
fun selectionHandler(
    monitor: VpnStatusMonitor,
    context: Context,
    selecting: MutableState<Boolean>,
    selectionCount: MutableState<Int>,
): (String) -> Unit = { uid ->
    try {
        // Logging failures are swallowed so they never stop the selection from being applied.
        SessionLog.changeSelection(uid)
    } catch (_: Throwable) {}
    NeonSelection.setUid(uid)
    NeonSelection.setAuto(false)
    selecting.value = false
    selectionCount.value = selectionCount.value + 1
    monitor.pending.value = true
    monitor.pendingSince = System.currentTimeMillis()
    val intent = Intent(context, MainActivity::class.java)
    intent.action = "com.soltanex.NEON_APPLY_SELECTION"
    intent.putExtra("neon_selection_uid", uid)
    intent.putExtra("neon_selection_auto", false)
    intent.putExtra("neon_connect_after", true)
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    context.startActivity(intent)
}
