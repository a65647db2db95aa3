/*
 * Pairs optional physical network info with a PresenceSource, and equality compares both fields.
 */
package app.vpn

data class Presence(val info: PhysicalNetworkInfo?, val source: PresenceSource)
