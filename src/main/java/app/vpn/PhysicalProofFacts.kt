package app.vpn

/**
 * Only present is required; every other fact defaults to false, zero, NONE or a sentinel.
 */
data class PhysicalProofFacts(
    val present: Boolean,
    val publicRequired: Boolean = false,
    val stableForMs: Long = Long.MAX_VALUE,
    val proven: Boolean = false,
    val prover: ProverKind = ProverKind.NONE,
    val rttMs: Long = -1L,
    val physical: String = "none",
    val publicReachable: Boolean = false,
    val publicSuccessCount: Int = 0,
    val publicCheckedCount: Int = 0,
    val publicDnsFailCount: Int = 0
)
