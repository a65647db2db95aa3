/*
 * Holds one parsed Submarine profile and exposes its endpoint data the same way for Legacy and
 * DualConfig profiles, plus alternate names for those same values.
 */
package app.vpn

/** ProtocolUtils' name for the parsed Submarine profile. */
typealias ProfileSnapshot = SubmarineRuntimeSnapshot

data class SubmarineRuntimeSnapshot(
    val uid: String,
    val name: String,
    val autoselect: Boolean,
    val profile: VpnCommand,
) {
    /**
     * For DualConfig, host and label read only the upload endpoint; the download side appears only
     * in describe.
     */
    val host: String
        get() = when (val p = profile) {
            is DualConfig -> p.config.upload.sni
            is Legacy -> p.domain
        }

    val label: String?
        get() = when (val p = profile) {
            is DualConfig -> p.config.upload.ip
            is Legacy -> p.forcedIp
        }

    /**
     * Only a Legacy profile can report true; DualConfig always gives false.
     */
    val protocols: Boolean
        get() = (profile as? Legacy)?.h3 ?: false

    // The cascade's names for the fields above.
    val enabled: Boolean get() = autoselect
    val mode: VpnCommand get() = profile
    fun isH3(): Boolean = protocols
    fun endpoint(): String = host
    fun forcedPop(): String? = label

    fun describe(): String = when (val p = profile) {
        is Legacy -> "legacy:${p.domain}"
        is DualConfig -> buildString {
            append("dual:").append(p.config.upload.ip)
                .append("/").append(p.config.upload.sni).append(":443")
                .append("/").append(p.config.download.ip)
                .append("/").append(p.config.download.sni).append(":443")
        }
    }
}
