package app.vpn

/** Which prover produced the physical-network proof; only PUBLIC results count as public. */
enum class ProverKind {
    NONE,
    PUBLIC;

    val label: String get() = name.lowercase()
}
