package app.vpn

/** ProtocolUtils.evaluatePhysicalState's verdict on the physical network; label is its log form. */
enum class PhysicalState {
    PROVEN,
    DEGRADED,
    ABSENT,
    TRANSITION,
    UNPROVEN,
    UNKNOWN;

    val label: String get() = name.lowercase()
}
