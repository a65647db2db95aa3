/*
 * Value record for an ArmBase state holding generation, delay in milliseconds, warm and rearmed
 * flags, and reason; toString prints all five.
 */
package app.vpn

data class ArmedState(
    val generation: Long,
    val delayMs: Long,
    val warm: Boolean,
    val rearmed: Boolean,
    val reason: String,
) : ArmBase() {
    override fun toString(): String =
        "Arm(generation=$generation, delayMs=$delayMs, warm=$warm, rearmed=$rearmed, reason=$reason)"
}
