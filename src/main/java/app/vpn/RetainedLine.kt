/*
 * Holds a retained string value together with a byte count, compared by value.
 */
package app.vpn

data class RetainedLine(val value: String, val bytes: Int)
