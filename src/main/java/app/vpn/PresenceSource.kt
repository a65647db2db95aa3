package app.vpn

/** Where ProtocolUtils.resolvePresence found the physical network (NONE: nowhere). */
enum class PresenceSource {
    CALLBACK,
    ACTIVE,
    ALL_NETWORKS,
    NONE,
}
