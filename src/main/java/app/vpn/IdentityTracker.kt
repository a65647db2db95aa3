/*
 * Classifies physical-network callbacks against the last identity seen under the current monitor
 * generation and moves that anchor forward. evaluate runs under the instance lock. Every verdict,
 * STALE included, goes through recordTransition, which formats one line, appends it to history and
 * wraps it in the verdict.
 */
package app.vpn

import app.vpn.util.BoundedQueue

/**
 * Классификатор физических событий сети: хранит последнюю identity,
 * флаг «identity уже встречалась» и кольцо диагностики.
 */
internal class IdentityTracker {

    /** Кольцо диагностики: сюда пишется строка каждого вердикта. */
    val history = BoundedQueue(28)

    var lastIdentity: PhysicalIdentity? = null
    var hasIdentity = false
    /**
     * Starts at -1, so every event is STALE until the caller sets this to the generation it passes
     * in.
     */
    var lastActiveMonitor = -1L

    /**
     * Вердикт события. Событие не от текущего поколения монитора — STALE,
     * anchor при этом не меняется.
     */
    @Synchronized
    fun evaluate(
        scopeGeneration: Long,
        kind: String,
        sequence: Long?,
        incoming: PhysicalIdentity?
    ): PhysEventVerdict {
        // A STALE event reports the stored identity as both previous and current and leaves
        // lastIdentity and hasIdentity untouched.
        if (scopeGeneration != lastActiveMonitor) {
            val firstIdentity = lastIdentity
            return recordTransition(
                PhysicalEventKind.STALE,
                firstIdentity,
                firstIdentity,
                kind,
                sequence,
                scopeGeneration
            )
        }
        val previous = lastIdentity
        val currId = incoming?.id
        // Example: with nothing seen yet, a first identity is INITIAL; losing it gives
        // REAL_CHANGE, and a null event after that is DUPLICATE because hasIdentity stays true.
        val eventKind = when {
            previous == null && incoming == null -> {
                if (hasIdentity) PhysicalEventKind.DUPLICATE else PhysicalEventKind.IRRELEVANT
            }
            previous == null && !hasIdentity -> PhysicalEventKind.INITIAL
            previous == null || incoming == null -> PhysicalEventKind.REAL_CHANGE
            // Equality is the data class's, so a change in validated or degraded alone counts as a
            // real change.
            previous != incoming -> PhysicalEventKind.REAL_CHANGE
            sequence != null && currId != null && sequence != currId -> PhysicalEventKind.IRRELEVANT
            else -> PhysicalEventKind.DUPLICATE
        }
        if (previous != null || incoming != null) {
            hasIdentity = true
        }
        // The anchor follows the incoming identity even for IRRELEVANT and DUPLICATE events.
        lastIdentity = incoming
        return recordTransition(
            eventKind,
            previous,
            incoming,
            kind,
            sequence,
            scopeGeneration
        )
    }

    private fun recordTransition(
        kind: PhysicalEventKind,
        previousIdentity: PhysicalIdentity?,
        currentIdentity: PhysicalIdentity?,
        callbackName: String,
        sequence: Long?,
        scopeGeneration: Long
    ): PhysEventVerdict {
        val line = ProtocolUtils.formatPhysicalEvent(
            kind,
            previousIdentity,
            currentIdentity,
            callbackName,
            sequence,
            scopeGeneration
        )
        history.accept(line)
        return PhysEventVerdict(kind, previousIdentity, currentIdentity, line)
    }
}
