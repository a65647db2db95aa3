package app.vpn

/** ProtocolUtils' and the cascade's name for the service's progress state. */
typealias ConnectionProgress = VpnState

/** Where the VPN service's start stands (MyVpnService.progressState): off, in flight, or connected. */
enum class VpnState {
    OFF,
    PREPARING,
    STARTING,
    VERIFYING,
    SWITCHING,
    CONNECTED,
}
