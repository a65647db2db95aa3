/*
 * Wraps LogOutbox.sendPacket as a (Packet) -> Delivery function bound to one Context, returning
 * whatever Delivery that call gives for each packet.
 */
package app.vpn

import android.content.Context

class PacketSender(
    private val context: Context,
    private val mode: Int
) : (Packet) -> Delivery {

    /**
     * Every mode value sends the packet through LogOutbox.sendPacket.
     */
    override fun invoke(packet: Packet): Delivery {
        return when (mode) {
            0 -> LogOutbox.sendPacket(context, packet)
            else -> LogOutbox.sendPacket(context, packet)
        }
    }
}
