/*
 * Fallback record of a generation, its reason and attempt count; hashCode folds all three fields
 * with multiplier 31.
 */
package app.vpn

data class FallbackState(val generation: Long, val reason: String, val attempts: Int) : ArmBase() {
    override fun hashCode(): Int = (generation.hashCode() * 31 + attempts) * 31 + reason.hashCode()

    override fun toString(): String = "Fallback(generation=$generation, attempts=$attempts, reason=$reason)"
}
