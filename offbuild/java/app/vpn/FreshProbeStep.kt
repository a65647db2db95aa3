/*
 * Pairs a probe decision with an optional timeout in milliseconds.
 */
package app.vpn

data class FreshProbeStep(
    val decision: ProbeDecision,
    val timeoutMs: Int?,
)
