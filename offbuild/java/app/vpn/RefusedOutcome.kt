package app.vpn

/**
 * Refusal outcome pairing a uid with its reason.
 */
data class RefusedOutcome(val uid: String, val reason: RefusalReason) : ProtocolUtils() {
    override fun toString(): String = "Refused(uid=$uid, reason=$reason)"
}
