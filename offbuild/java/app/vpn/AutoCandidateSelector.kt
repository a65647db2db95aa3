/*
 * Tracks which endpoint candidates automatic selection may still try within one generation,
 * rejecting stale generations, keys in cooldown and keys already tried. Callers set the generation
 * first, pass each candidate through tryAdmit, and report its result through recordOutcome. Every
 * method is synchronized on the selector. Moving to a new generation clears the tried and failed
 * sets, pending and current, but keeps the cooldown state held in badKeys.
 */
package app.vpn

import app.vpn.util.BoundedQueue

internal class AutoCandidateSelector {
    private val badKeys = FailureCooldown()
    private var generation = -1L
    private var current: EndpointKey? = null
    private val tried = mutableSetOf<String>()
    private val failed = mutableSetOf<String>()

    @Synchronized
    fun setGeneration(value: Long) {
        // Setting the same generation again does nothing, so tried keys survive a repeated call.
        if (value == generation) return
        generation = value
        tried.clear()
        failed.clear()
        pending = false
        current = null
    }

    @Synchronized fun getCurrent(): EndpointKey? = current

    @Synchronized fun getGeneration(): Long = generation

    @Synchronized
    fun isAdmissible(gen: Long, key: EndpointKey): Boolean =
        gen == generation && !badKeys.isCoolingDown(key) && key.key !in tried

    @Synchronized
    fun tryAdmit(gen: Long, key: EndpointKey): AdmitDecision {
        if (gen != generation) return AdmitDecision.REJECT_STALE
        if (badKeys.isCoolingDown(key)) return AdmitDecision.REJECT_BAD
        // Set add returns false for a duplicate, so each key is admitted at most once per
        // generation.
        if (!tried.add(key.key)) return AdmitDecision.REJECT_ALREADY_TRIED
        return AdmitDecision.ADMIT
    }

    @Synchronized
    fun recordOutcome(gen: Long, key: EndpointKey, outcome: CandidateOutcome, stage: String, status: Int?): Boolean {
        // Outcomes from an older generation are only logged as stale and leave cooldown and failed
        // state untouched.
        if (gen != generation) {
            log.accept(formatFailure(key, gen, stage, status, CandidateOutcome.STALE, false))
            return false
        }
        val mark = badKeys.recordOutcome(key, outcome)
        if (outcome != CandidateOutcome.READY) {
            // Only these five outcomes join the failed set; other non-ready outcomes are logged
            // but not recorded there.
            if (outcome == CandidateOutcome.AUTH_REJECTED ||
                outcome == CandidateOutcome.START_FAILED ||
                outcome == CandidateOutcome.SOCKS_TIMEOUT ||
                outcome == CandidateOutcome.PROBE_FAILED ||
                outcome == CandidateOutcome.DEADLINE_EXHAUSTED
            ) {
                failed.add(key.key)
            }
            log.accept(formatFailure(key, gen, stage, status, outcome, mark))
        }
        return mark
    }

    @Synchronized
    fun logAdvance(gen: Long, from: EndpointKey?, to: EndpointKey?) {
        if (gen != generation) return
        from?.let { failed += it.key }
        log.accept("AUTO_ADVANCE from=${from?.key ?: "none"} to=${to?.key ?: "none"} generation=$gen")
    }

    var pending: Boolean = false

    private val log = BoundedQueue(14)

    companion object {
        fun formatFailure(key: EndpointKey, gen: Long, stage: String, status: Int?, outcome: CandidateOutcome, bad: Boolean): String =
            "AUTO_CANDIDATE_FAIL key=${key.key} generation=$gen stage=$stage status=${status ?: "none"} outcome=${outcome.name.lowercase()} action=${if (bad) "mark_bad" else "keep"}"
    }
}
