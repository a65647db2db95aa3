/*
 * Bundles an adoption status, optional probe window and remaining milliseconds.
 */
package app.vpn

internal data class AdoptionResult(
    val status: AdoptionStatus,
    val window: HandoverProbeWindow?,
    val remainingBeforeMs: Long
)
