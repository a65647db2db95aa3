/*
 * Pairs an arm status with an optional handover probe window, which may be null.
 */
package app.vpn

data class ArmResult(val status: ArmStatus, val window: HandoverProbeWindow?)
