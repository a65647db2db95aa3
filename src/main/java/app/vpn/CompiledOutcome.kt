/*
 * Outcome wrapping a compiled XhttpProfile, printed as "Compiled(profile=...)".
 */
package app.vpn

data class CompiledOutcome(val profile: XhttpProfile) : ProtocolUtils() {
    override fun toString(): String = "Compiled(profile=$profile)"
}
