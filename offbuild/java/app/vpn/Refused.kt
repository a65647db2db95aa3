/*
 * ArmBase outcome naming the refused transport and the reason.
 */
package app.vpn

internal data class Refused(val transport: String, val reason: RefuseReason) : ArmBase()
