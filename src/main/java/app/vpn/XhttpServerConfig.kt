/*
 * Holds one xhttp server's domain, port, path, SNI and IP.
 */
package app.vpn

data class XhttpServerConfig(val domain: String, val port: Int, val path: String, val sni: String, val ip: String)
