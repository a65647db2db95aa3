package app.vpn

/** The engine ProtocolUtils.activeEngine reads from a connected engine tag. */
enum class ActiveEngine {
    HYSTERIA,
    SUBMARINE,
    VPN_REALITY,
    XHTTP,
    UNKNOWN,
}
