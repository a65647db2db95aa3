package app.vpn

/**
 * Only handlePresent is required; every other fact defaults to false, zero, NONE or a sentinel.
 */
internal data class PhysicalProofFacts(
    val handlePresent: Boolean,
    val degraded: Boolean = false,
    val msSinceChange: Long = Long.MAX_VALUE,
    val proverOk: Boolean = false,
    val prover: ProverKind = ProverKind.NONE,
    val rttMs: Long = -1L,
    val physical: String = "none",
    val publicProven: Boolean = false,
    val publicSuccesses: Int = 0,
    val publicProbes: Int = 0,
    val publicDnsFailures: Int = 0
)
