/*
 * Parse result for a rejected profile: its uid, reason code, and expected-versus-got values.
 */
package app.vpn

internal data class Rejected(
    val uid: String?,
    val code: RejectReason,
    val expected: String?,
    val got: String?,
) : ProfileParseResult
