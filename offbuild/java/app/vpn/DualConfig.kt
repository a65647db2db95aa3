package app.vpn

/**
 * toString relies on config's own toString inside Dual(config=...).
 */
data class DualConfig(val config: SubmarineDualConfig) : VpnCommand() {
    override fun toString(): String = "Dual(config=$config)"
}
