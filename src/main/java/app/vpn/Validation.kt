/*
 * Holds a validation outcome: pass flag, reason text and integer version.
 */
package app.vpn

internal data class Validation(
    val ok: Boolean,
    val reason: String,
    val version: Int
)
