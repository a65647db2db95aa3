package app.vpn

/** ProtocolUtils' name for the dual profile mode. */
typealias DualProfile = DualConfig

/**
 * toString relies on config's own toString inside Dual(config=...).
 */
data class DualConfig(val config: SubmarineDualConfig) : VpnCommand() {
    override fun toString(): String = "Dual(config=$config)"
}
