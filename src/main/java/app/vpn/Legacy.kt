package app.vpn

/** ProtocolUtils' name for the Legacy profile mode. */
typealias LegacyProfile = Legacy

/**
 * VpnCommand variant. forcedIp may be null, and h3 is a plain flag.
 */
data class Legacy(val domain: String, val forcedIp: String?, val h3: Boolean) :
    VpnCommand()
