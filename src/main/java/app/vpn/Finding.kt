/*
 * Pairs a file path with a reason string; equality compares both fields.
 */
package app.vpn

data class Finding(val path: String, val reason: String)
