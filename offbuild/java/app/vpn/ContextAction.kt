package app.vpn

import android.content.Context

class ContextAction(
    private val context: Context,
    private val mode: Int
) : (Packet) -> Any? {

    /**
     * Every mode value sends the packet through LogOutbox.sendPacket.
     */
    override fun invoke(packet: Packet): Any? {
        return when (mode) {
            0 -> LogOutbox.sendPacket(context, packet)
            else -> LogOutbox.sendPacket(context, packet)
        }
    }
}
