package app.vpn

/** ProtocolUtils' name for a refused XHTTP lookup. */
typealias XhttpBlocked = RefusedOutcome

/**
 * Refusal outcome pairing a uid with its reason.
 */
data class RefusedOutcome(val uid: String, val reason: RejectReason) : ProtocolUtils() {
    override fun toString(): String = "Refused(uid=$uid, reason=$reason)"
}
