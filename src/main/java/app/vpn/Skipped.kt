/*
 * Data class holding a reason string, as a ProtocolUtils subtype.
 */
package app.vpn

data class Skipped(val reason: String) : ProtocolUtils()
