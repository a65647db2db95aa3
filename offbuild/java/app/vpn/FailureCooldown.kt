/*
 * Keeps a five-minute cooldown per endpoint key string: recordOutcome starts or renews it after an
 * auth rejection, start failure, SOCKS timeout or probe failure, and isCoolingDown reports true
 * until that moment passes. Both methods lock the same instance.
 */
package app.vpn

internal class FailureCooldown {

    private val cooldowns = HashMap<String, Long>()

    @Synchronized
    fun isCoolingDown(key: EndpointKey): Boolean {
        val until = cooldowns[key.key] ?: return false
        val expired = System.currentTimeMillis() >= until
        if (expired) {
            cooldowns.remove(key.key)
            return false
        }
        return true
    }

    @Synchronized
    fun recordOutcome(key: EndpointKey, outcome: CandidateOutcome): Boolean {
        val shouldDelay = outcome == CandidateOutcome.AUTH_REJECTED ||
            outcome == CandidateOutcome.START_FAILED ||
            outcome == CandidateOutcome.SOCKS_TIMEOUT ||
            outcome == CandidateOutcome.PROBE_FAILED
        if (shouldDelay) cooldowns[key.key] = System.currentTimeMillis() + 5 * 60 * 1000L
        return shouldDelay
    }
}
