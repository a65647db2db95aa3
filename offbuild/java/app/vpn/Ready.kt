/*
 * Placeholder result holding the SOCKS session that became ready.
 */
package app.vpn

internal data class Ready(val session: SocksSession) : Placeholder()
