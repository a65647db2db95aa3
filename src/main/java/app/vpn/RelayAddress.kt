/*
 * Host and port pair; equality and hashing compare both.
 */
package app.vpn

data class RelayAddress(val host: String, val port: Int)
