package app.vpn

/**
 * Base of a Submarine profile's mode: DualConfig or Legacy. It declares no members or behaviour.
 */
sealed class VpnCommand
