/*
 * Serialises one captured packet as a single record in a fixed order: a fixed int marker, then the
 * strings, capture time, flow id, metadata hash and a length-prefixed payload.
 */
package app.vpn

import java.io.DataOutputStream

internal class PacketWriter(
    private val tag: String,
    private val direction: PacketSource,
    private val capturedAt: Long,
    private val flowId: Int,
    private val source: String,
    private val destination: String,
    private val metadata: Packet,
    private val payload: ByteArray
) : (DataOutputStream) -> Unit {
    override fun invoke(out: DataOutputStream) {
        // Маркер формата записи.
        out.writeInt(37901)
        // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
        out.writeUTF(tag)
        out.writeUTF(direction.name)
        out.writeLong(capturedAt)
        out.writeInt(flowId)
        out.writeUTF(source)
        out.writeUTF(destination)
        out.writeUTF(metadata.sha256)
        out.writeInt(payload.size)
        out.write(payload)
    }
}
