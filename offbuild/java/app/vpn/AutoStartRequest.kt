/*
 * Value object carrying one auto-start request's id, source, origin kind and user-retry flag.
 */
package app.vpn

data class AutoStartRequest(
    val requestId: Long,
    val source: String,
    val kind: Origin,
    val userRetry: Boolean,
)
