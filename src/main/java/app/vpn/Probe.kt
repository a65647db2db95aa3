/*
 * One probe outcome for a tunnel identity, with its time in milliseconds and its site.
 */
package app.vpn

private data class Probe(
    val identity: TunnelIdentity,
    val ok: Boolean,
    val atMs: Long,
    val site: String,
)
