/*
 * Pairs a path with a config hash as a value-equal key.
 */
package app.vpn

data class PathKey(val path: String, val configHash: String)
