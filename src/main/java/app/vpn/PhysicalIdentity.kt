/*
 * Describes one physical network; equality compares all five fields, and key and describe rebuild
 * their text labels on each read.
 */
package app.vpn

data class PhysicalIdentity(
    val id: Long,
    val identity: String,
    val transport: NetworkTransport,
    val validated: Boolean,
    val degraded: Boolean
) {
    val key: String get() = "${ProtocolUtils.networkTransportLabel(transport)}/$id"

    val describe: String get() =
        "$key:identity=$identity:validated=${if (validated) 1 else 0}:degraded=${if (degraded) 1 else 0}"
}
