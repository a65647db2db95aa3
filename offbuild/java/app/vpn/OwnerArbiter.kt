package app.vpn

internal class OwnerArbiter {
    @Volatile private var owner: AdmissionSource = AdmissionSource.SERVICE
    @Volatile private var ownerGeneration: Long = 0L
    @Volatile private var ownerHeld: Boolean = false

    /**
     * Highest generation that has been released. A claim at or below it is refused.
     */
    @Volatile private var settledGeneration: Long = 0L
    /**
     * Every owner transition, refusal and release is logged at info level.
     */
    private val log: StringConsumer = object : StringConsumer {
        override fun accept(line: String) {
            DebugLogger.logInfo(line)
        }
    }

    /**
     * Single point that writes the owner. A claim is refused when its generation is
     * already settled or older than the held generation; otherwise it becomes the held
     * owner.
     */
    internal fun assignOwner(claim: AdmissionSource, generation: Long, reason: String): AdmissionSource {
        val held = ownerHeld
        val current = owner
        val currentGen = ownerGeneration
        if (generation <= settledGeneration) {
            log.accept("AUTO_OWNER_REFUSED owner=${claim.label()} holder=${current.label()} " +
                    "generation=$generation settled=$settledGeneration reason=settled $reason")
            return current
        }
        if (generation < currentGen) {
            log.accept("AUTO_OWNER_REFUSED owner=${claim.label()} holder=${current.label()} " +
                    "generation=$generation held=$currentGen reason=stale $reason")
            return current
        }
        // Logs only when the owner, the generation or the held flag changes; a repeated identical
        // claim is silent.
        if (claim != current || generation != currentGen || !held) {
            log.accept("AUTO_OWNER owner=${claim.label()} " +
                    "generation=$generation $reason")
        }
        owner = claim
        // The held generation never decreases.
        if (generation > ownerGeneration) ownerGeneration = generation
        ownerHeld = true
        return claim
    }

    /** Consistent read of all owner fields. */
    @Synchronized internal fun snapshot(): Claim =
        Claim(owner, ownerGeneration, ownerHeld, settledGeneration)

    /**
     * Whether the given generation is currently held.
     */
    @Synchronized internal fun isHeldBy(generation: Long): Boolean =
        ownerHeld && generation == ownerGeneration

    /**
     * The holder of this generation, or null when the generation is not held.
     */
    @Synchronized internal fun ownerFor(generation: Long): AdmissionSource? =
        if (ownerHeld && generation == ownerGeneration) owner else null

    /**
     * Claims the generation for the SERVICE owner.
     */
    @Synchronized internal fun claimForService(generation: Long, reason: String) {
        assignOwner(AdmissionSource.SERVICE, generation, "source=$reason")
    }

    /**
     * Assigns the owner named by a start intent. Other actions leave the owner as it is,
     * and a different owner is refused while the generation is already held.
     */
    @Synchronized internal fun acquireFromIntent(sourceName: String, action: String?, generation: Long): AdmissionSource {
        // A null or non-start action returns the current owner and changes nothing.
        if (action == null || action !in START_ACTIONS) return owner
        // An unrecognised source name falls back to the current owner.
        val admission = AppState.ownerFromSource(sourceName) ?: owner
        // Another owner is admitted only when this generation is not held; otherwise the holder
        // keeps it.
        if (admission == owner || !isHeldBy(generation)) {
            return assignOwner(admission, generation, "source=intent action=$action")
        }
        log.accept("AUTO_OWNER_REFUSED owner=${admission.label()} holder=${owner.label()} " +
                "generation=$generation source=intent action=$action")
        return owner
    }

    /**
     * Releases the owner claim when the generation is at least the held one and
     * raises the settled watermark.
     */
    @Synchronized internal fun release(generation: Long, reason: String) {
        // A release for a later generation still succeeds. Releasing held 7 with 9 settles 7, so a
        // later claim at 8 is accepted.
        if (!ownerHeld || generation < ownerGeneration) return
        ownerHeld = false
        if (ownerGeneration > settledGeneration) settledGeneration = ownerGeneration
        log.accept("AUTO_OWNER_RELEASE owner=${owner.label()} " +
                "generation=$generation reason=$reason")
    }

    /**
     * Releases only when this exact generation is held; test and release happen in
     * one critical section.
     */
    @Synchronized internal fun releaseIfHeld(generation: Long, reason: String): Boolean {
        // Returns false without side effects for any other generation.
        if (!isHeldBy(generation)) return false
        release(generation, reason)
        return true
    }

    internal companion object {
        private val START_ACTIONS: Set<String> = setOf(
            "com.soltanex.START_VPN",
            "com.soltanex.START_XRAY",
            "com.soltanex.START_HEV",
            "com.soltanex.START_SUBMARINE_XRAY",
            "com.soltanex.START_NEW_SUBMARINE_XRAY"
        )
    }
}
