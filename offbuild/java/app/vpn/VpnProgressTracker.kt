/*
 * Keeps the latest VPN state, its reason and the generation that set it, and logs each accepted
 * change. transition and snapshot both lock on the tracker, so a snapshot always shows one
 * consistent triple.
 */
package app.vpn

internal class VpnProgressTracker {
    private val logSink: LogSink = LogSink { message -> Logger.logInfo(message) }

    var generation: Long = 0
        private set

    var state: VpnState = VpnState.OFF
        @Synchronized get
        private set

    var reason: String = ""
        private set

    @Synchronized
    fun transition(generation: Long, newState: VpnState, reason: String): Boolean {
        // OFF is accepted from any generation, even an older one, and that older generation then
        // becomes the current one.
        if (newState != VpnState.OFF && generation < this.generation) return false
        // A repeat of the same state, reason and generation changes nothing and is not logged.
        if (newState == state && reason == this.reason && generation == this.generation) return false
        this.generation = generation
        state = newState
        this.reason = reason
        logSink.log("VPN_PROGRESS state=${newState.name} generation=$generation reason=${reason.ifEmpty { "-" }}")
        return true
    }

    @Synchronized
    fun snapshot(): Snapshot = Snapshot(generation, state, reason)
}
