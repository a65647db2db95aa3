/*
 * Holds a leg state, reason text and optional attempt record, with a terminal default.
 */
package app.vpn

data class AutoRequestOutcome(
    val state: LegState,
    val reason: String,
    val receipt: AttemptRecord?,
) {
    companion object {
        val DEFAULT = AutoRequestOutcome(state = LegState.TERMINAL, reason = "unknown_request", receipt = null)
    }
}
