/*
 * Holds an episode number, a candidate transport name and debug text.
 */
package app.vpn

internal data class TransportSnapshot(
    val episode: Long,
    val candidateTransport: String,
    val debug: String
) {
    override fun toString(): String =
        "Snapshot(episode=$episode, candidateTransport=$candidateTransport, debug=$debug)"
}
