/*
 * Immutable settings for a Submarine tunnel with separate upload and download endpoints, plus
 * per-direction padding, resume and timing options.
 */
package app.vpn

data class SubmarineDualConfig(
    val version: Int,
    val upload: TransferEndpoint,
    val download: TransferEndpoint,
    val path: String,
    val minPostIntervalMs: Int,
    val uplinkPad: Boolean,
    val downlinkResume: Boolean,
    val xmux: String?,
    val downlinkMbb: Boolean,
    val downlinkMbbMs: Int,
    val flags: DatapathFlags,
    val uplinkPadBytes: Int,
    val androidDownlinkResume: Boolean
)
