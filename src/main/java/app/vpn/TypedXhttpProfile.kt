package app.vpn

/** ProtocolUtils' and the connect code's name for the parsed XHTTP profile. */
typealias XhttpProfile = TypedXhttpProfile

/** Parsed XHTTP server profile. */
data class TypedXhttpProfile(
    val uid: String,
    val host: String,
    val port: Int,
    val sni: String,
    val path: String,
    val security: String,
    val pbk: String,
    val sid: String,
    val mode: String,
    val extraJson: String,
    val ip: String,
) {
    /**
     * For example, host "a.b" and port 443 give "a.b:443".
     */
    fun hostPort(): String = "$host:$port"
}
