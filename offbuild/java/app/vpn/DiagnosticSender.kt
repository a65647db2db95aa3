package app.vpn

import android.content.Context

internal class DiagnosticSender(
    private val context: Context,
    private val enabled: Boolean,
) : (DiagnosticBox) -> SendResult {
    override fun invoke(box: DiagnosticBox): SendResult {
        val now = System.currentTimeMillis()
        return box.sendPending(
            enabled,
            now,
            null,
            PacketSender(context, 0),
            LogOutbox::changed
        )
    }

}
