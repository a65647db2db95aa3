/*
 * Holds a nullable probe result, attempt count, total milliseconds and a nullable abort stage.
 */
package app.vpn

data class FreshHysteriaProbeOutcome(
    val probe: ProbeResult?,
    val attempts: Int,
    val totalMs: Long,
    val abortStage: String?
)
