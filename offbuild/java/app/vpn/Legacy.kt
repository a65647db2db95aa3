package app.vpn

/**
 * ConfigResult2 variant. forcedIp may be null, and h3 is a plain flag.
 */
data class Legacy(val domain: String, val forcedIp: String?, val h3: Boolean) :
    ConfigResult2()
