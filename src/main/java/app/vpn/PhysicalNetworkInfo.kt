/*
 * Facts about one network, also reachable through the PhysicalNetwork alias.
 */
package app.vpn

/** ProtocolUtils' name for a physical network's facts. */
typealias PhysicalNetwork = PhysicalNetworkInfo

data class PhysicalNetworkInfo(
    val id: Long,
    val identity: String,
    val transport: NetworkTransport,
    val vpn: Boolean,
    val internet: Boolean,
    val isValidated: Boolean,
    val active: Boolean,
    val isNotMetered: Boolean,
) {
    /**
     * Usable means not a VPN and able to reach the internet; validation and metering are not
     * checked.
     */
    fun isUsable() = !vpn && internet
}
