/*
 * Holds a handover id, physical identity, arm and deadline times, episode and renewal count.
 */
package app.vpn

internal data class HandoverProbeWindow(
    val handoverId: Long,
    val physicalIdentity: String,
    val armedAtMs: Long,
    val deadlineMs: Long,
    val episode: Long,
    val renewals: Int,
)
