/*
 * Holds one server entry: name, host, port, and the sni, pbk and sid strings.
 */
package app.vpn

data class VpnServerInfo(
    val name: String,
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String,
    val sid: String
)
