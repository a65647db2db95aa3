package app.vpn

/** Result of probing a node: outcome, status and round-trip time. */
data class PublicProbeResult(
    val node: ProbeNode,
    val outcome: ProbeOutcome,
    val status: Int,
    val rttMs: Long
)
