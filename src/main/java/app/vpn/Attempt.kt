/*
 * Pairs an attempt id with a provider name, and equality compares both fields.
 */
package app.vpn

data class Attempt(val id: String, val provider: String)
