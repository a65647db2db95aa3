/*
 * Callable that asks an Outbox to send its pending items, passing the enabled flag, the current
 * time, a new PacketSender and LogOutbox::appendHistory.
 */
package app.vpn

import android.content.Context

internal class DiagnosticSender(
    private val context: Context,
    private val enabled: Boolean,
) : (Outbox) -> LogBatch {
    override fun invoke(box: Outbox): LogBatch {
        val now = System.currentTimeMillis()
        return box.sendPending(
            enabled,
            now,
            null,
            PacketSender(context, 0),
            LogOutbox::appendHistory
        )
    }

}
