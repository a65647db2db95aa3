/*
 * Runs a session lifecycle guarded by generation numbers drawn from a shared counter. Each
 * successful prepare, rebuild, stop or failure takes a new generation, so callers holding an older
 * number are refused by the checks that follow. Three token slots record which generation holds a
 * resource, and null means the slot is free. A stop finishes only through finishStop, once the
 * generation is unchanged and every slot has been released. Most methods synchronize on the
 * instance, so transitions and token changes never interleave.
 */
package app.vpn

class SessionStateMachine(private val sequence: SequenceCounter) {
    @get:Synchronized
    var generation: Long = sequence.counter.get()
        private set
    private var state: LifecyclePhase = LifecyclePhase.Idle
    private var stateChangedAt: Long = 0L
    private var primaryToken: Long? = null
    private var secondaryToken: Long? = null
    private var tertiaryToken: Long? = null

    @Synchronized
    fun beginPrepare(): Boolean {
        val now = System.currentTimeMillis()
        // Prepare is allowed from Idle or Failed, or from an active state that has stalled.
        // Example: a session in Preparing since t=0 is refused at t=15000 but restarted at
        // t=25000. Stopping can never be re-prepared.
        if (state !in setOf(LifecyclePhase.Idle, LifecyclePhase.Failed) && !isStalled(now)) return false
        generation = sequence.counter.incrementAndGet()
        state = LifecyclePhase.Preparing
        stateChangedAt = now
        return true
    }

    @Synchronized
    fun beginRebuild(preserveCurrent: Boolean): Long {
        val now = System.currentTimeMillis()
        // In these states the call changes nothing and hands back the current generation.
        if (state in setOf(LifecyclePhase.Idle, LifecyclePhase.Stopping, LifecyclePhase.Failed)) return generation
        generation = sequence.counter.incrementAndGet()
        state = LifecyclePhase.Rebuilding
        stateChangedAt = now
        // A held primary token moves to the new generation only when it is preserved
        when {
            !preserveCurrent -> primaryToken = null
            primaryToken != null -> primaryToken = generation
        }
        return generation
    }

    @Synchronized
    fun stop(now: Long): Boolean {
        if (state == LifecyclePhase.Stopping) return false
        // An idle session that still holds a token enters Stopping, so finishStop can wait until
        // that token is released.
        if (state == LifecyclePhase.Idle && primaryToken == null && secondaryToken == null && tertiaryToken == null) return false
        generation = sequence.counter.incrementAndGet()
        state = LifecyclePhase.Stopping
        stateChangedAt = now
        return true
    }

    @Synchronized
    fun markFailed(generation: Long = this.generation): Boolean {
        val now = System.currentTimeMillis()
        // A generation that no longer matches the current one is refused. The default argument
        // fails whatever generation is current.
        if (generation != this.generation || state in setOf(LifecyclePhase.Idle, LifecyclePhase.Stopping)) return false
        this.generation = sequence.counter.incrementAndGet()
        state = LifecyclePhase.Failed
        stateChangedAt = now
        return true
    }

    @Synchronized
    fun finishStop(expectedGeneration: Long, cleanup: Runnable): Boolean {
        // expectedGeneration must be the value read after stop, because stop itself advances the
        // generation. Since Idle is accepted, a second call with the same generation succeeds
        // again. The cleanup runs while the lock is held, after the state is already Idle.
        if (generation != expectedGeneration || primaryToken != null || secondaryToken != null || tertiaryToken != null) return false
        if (state !in setOf(LifecyclePhase.Stopping, LifecyclePhase.Idle)) return false
        state = LifecyclePhase.Idle
        stateChangedAt = System.currentTimeMillis()
        cleanup.run()
        return true
    }

    fun isGenerationActive(generation: Long): Boolean =
        generation == this.generation && state !in setOf(LifecyclePhase.Idle, LifecyclePhase.Stopping, LifecyclePhase.Failed)

    @Synchronized
    fun requestGrant(expectedGeneration: Long): GrantResult {
        val result = evaluateGrant(
            currentGeneration = primaryToken,
            expectedGeneration = expectedGeneration
        )
        if (result == GrantResult.GRANTED) {
            primaryToken = expectedGeneration
            // During a rebuild the grant records the token but leaves the state at Rebuilding.
            if (state != LifecyclePhase.Rebuilding) {
                state = LifecyclePhase.TunReady
                stateChangedAt = System.currentTimeMillis()
            }
        }
        return result
    }

    @Synchronized
    fun releasePrimaryToken(expectedGeneration: Long) {
        // A release carrying an old generation leaves a newer holder's token in place.
        if (primaryToken == expectedGeneration) primaryToken = null
    }

    @Synchronized
    fun releaseSecondaryToken(expectedGeneration: Long) {
        if (secondaryToken == expectedGeneration) secondaryToken = null
    }

    @Synchronized
    fun releaseTertiaryToken(expectedGeneration: Long): Boolean {
        // Unlike the other two release methods, this one reports whether it cleared the slot.
        if (tertiaryToken != expectedGeneration) return false
        tertiaryToken = null
        return true
    }

    @Synchronized
    fun isStalled(now: Long): Boolean =
        state in setOf(
            LifecyclePhase.Preparing,
            LifecyclePhase.TunReady,
            LifecyclePhase.UpstreamReady,
            LifecyclePhase.Rebuilding
        ) && now - stateChangedAt >= STALL_TIMEOUT_MS

    @Synchronized
    fun snapshot(): LifecycleSnapshot =
        LifecycleSnapshot(
            state = state,
            hasPrimaryToken = primaryToken != null,
            hasSecondaryToken = secondaryToken != null,
            hasTertiaryToken = tertiaryToken != null,
            isActive = state !in setOf(LifecyclePhase.Idle, LifecyclePhase.Stopping, LifecyclePhase.Failed),
            isStopping = state == LifecyclePhase.Stopping,
            currentGeneration = generation
        )

    @Synchronized
    fun runWithResource(
        slot: TokenSlot,
        generation: Long,
        action: Runnable
    ): Boolean {
        // The action runs while the monitor is held. Other threads block until it returns, but the
        // same thread can call back into these methods.
        if (!isGenerationActive(generation)) return false
        if (getToken(slot) != generation) return false
        action.run()
        return true
    }

    @Synchronized
    fun releaseToken(slot: TokenSlot) {
        getToken(slot)
        when (slot) {
            TokenSlot.PRIMARY -> primaryToken = null
            TokenSlot.SECONDARY -> secondaryToken = null
            TokenSlot.TERTIARY -> tertiaryToken = null
        }
    }

    @Synchronized
    fun isCurrentActive(generation: Long): Boolean =
        generation == this.generation && state !in setOf(LifecyclePhase.Idle, LifecyclePhase.Stopping, LifecyclePhase.Failed)

    private fun evaluateGrant(currentGeneration: Long?, expectedGeneration: Long): GrantResult {
        return when {
            // The duplicate check comes first, so a current holder asking again gets DUPLICATE
            // even after its generation has gone inactive.
            currentGeneration == expectedGeneration -> GrantResult.DUPLICATE
            !isGenerationActive(expectedGeneration) -> GrantResult.STALE
            currentGeneration != null -> GrantResult.DEFERRED
            else -> GrantResult.GRANTED
        }
    }

    @Synchronized
    fun getToken(resource: TokenSlot): Long? = when (resource) {
        TokenSlot.PRIMARY -> primaryToken
        TokenSlot.SECONDARY -> secondaryToken
        TokenSlot.TERTIARY -> tertiaryToken
    }

    companion object {
        /**
         * Twenty seconds in one active phase counts as a stall.
         */
        const val STALL_TIMEOUT_MS = 20_000L
    }
}
