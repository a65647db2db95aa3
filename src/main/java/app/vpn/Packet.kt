package app.vpn

/** One stored upload of the outbox: its id (the upload id), kind, creation time, source version and provenance, device id, body hash and body. */
data class Packet(
    val packetId: String,
    val kind: PacketSource,
    val timestamp: Long,
    val version: Int,
    val provenance: String,
    val hwid: String,
    val sha256: String,
    val body: ByteArray,
)
