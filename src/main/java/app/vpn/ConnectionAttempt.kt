/*
 * Pairs a hint state with a foreground-retry flag, printed as Attempt(...).
 */
package app.vpn

data class ConnectionAttempt(
    val state: RefHintState,
    val foregroundRetry: Boolean,
) {
    override fun toString(): String = "Attempt(state=$state, foregroundRetry=$foregroundRetry)"
}
