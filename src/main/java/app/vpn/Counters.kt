/*
 * Snapshot of received bytes, transmitted bytes and event count for one tunnel identity.
 */
package app.vpn

internal data class Counters(
    val identity: TunnelIdentity,
    val rxBytes: Long,
    val txBytes: Long,
    val events: Long
) {
    override fun toString(): String =
        "Counters(identity=" + identity + ", rxBytes=" + rxBytes + ", txBytes=" + txBytes + ", events=" + events + ")"
}
