/*
 * Data class holding only a cause string, as an ArmBase subtype.
 */
package app.vpn

internal data class Ignored(val cause: String) : ArmBase()
