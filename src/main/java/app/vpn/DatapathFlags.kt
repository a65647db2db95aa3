/*
 * Holds per-datapath switches. Three are plain booleans, and udpDownlinkPipe and
 * privateRouteBypass are nullable. DEFAULT sets the nullable ones to null and the rest to false.
 */
package app.vpn

data class DatapathFlags(
    val udpDownlinkPipe: Boolean?,
    val xudpDownlinkQueue: Boolean,
    val lanDiagBypass: Boolean,
    val tuningOverride: Boolean,
    val privateRouteBypass: Boolean?
) {
    companion object {
        val DEFAULT = DatapathFlags(
            udpDownlinkPipe = null,
            xudpDownlinkQueue = false,
            lanDiagBypass = false,
            tuningOverride = false,
            privateRouteBypass = null
        )
    }
}
