package app.vpn

data class SubmarineRuntimeSnapshot(
    val uid: String,
    val name: String,
    val autoselect: Boolean,
    val profile: VpnCommand,
) {
    /**
     * A DualConfig profile reports its primary endpoint's host; a Legacy profile reports its
     * domain.
     */
    val host: String
        get() = when (val p = profile) {
            is DualConfig -> p.config.primary.host
            is Legacy -> p.domain
        }

    val label: String
        get() = when (val p = profile) {
            is DualConfig -> p.config.primary.ip
            is Legacy -> p.forcedIp
        }

    /**
     * Only a Legacy profile can report true; a DualConfig profile always yields false.
     */
    val protocols: Boolean
        get() = (profile as? Legacy)?.http3Enabled ?: false

    fun describe(): String = when (val p = profile) {
        is Legacy -> "legacy:${p.domain}"
        is DualConfig -> buildString {
            // Port 443 is a literal for both endpoints, giving dual:ip/host:443/ip/host:443.
            append("dual:").append(p.config.primary.ip)
                .append("/").append(p.config.primary.host).append(":443")
                .append("/").append(p.config.secondary.ip)
                .append("/").append(p.config.secondary.host).append(":443")
        }
    }
}
