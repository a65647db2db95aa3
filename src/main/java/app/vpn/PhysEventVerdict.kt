/*
 * Carries one classified physical event, the identities before and after it, and a marker.
 */
package app.vpn

internal data class PhysEventVerdict(
    val semantic: PhysicalEventKind,
    val before: PhysicalIdentity?,
    val after: PhysicalIdentity?,
    val marker: String,
)
