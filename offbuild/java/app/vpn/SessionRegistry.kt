/*
 * Tracks pending requests by id in insertion order and lets callers update, snapshot, filter or
 * terminate them under the instance lock. Once an entry's status is terminal, updateEntry no
 * longer changes it, and collectMatching and terminateAll skip it.
 */
package app.vpn

import java.util.concurrent.atomic.AtomicLong

internal class SessionRegistry {
    val nextId = AtomicLong(0L)

    val entries = LinkedHashMap<Long, PendingRequest>()

    @Synchronized
    fun updateEntry(
        requestId: Long,
        status: LegState,
        reason: String,
        result: AttemptRecord?,
    ): AttemptRecord? {
        // An unknown id returns null and adds no entry.
        val entry = entries[requestId] ?: return null;

        // A terminal entry is frozen, so the caller gets its stored result back unchanged.
        if (entry.status.isTerminal) {
            return entry.result;
        }

        entry.status = status;
        entry.label = reason;
        // A null result keeps the previous one, so only the status and label change.
        if (result != null) {
            entry.result = result;
        }

        return entry.result;
    }

    @Synchronized
    fun snapshot(requestId: Long): AutoRequestOutcome {
        // An unknown id yields AutoRequestOutcome.DEFAULT rather than null.
        val entry = entries[requestId] ?: return AutoRequestOutcome.DEFAULT;

        return AutoRequestOutcome(entry.result, entry.status, entry.label);
    }

    @Synchronized
    fun collectMatching(generation: Long, episode: Long): ArrayList<AttemptRecord> {
        val matched = ArrayList<AttemptRecord>();
        entries.values.forEach { entry ->
            val result = entry.result.takeUnless { entry.status.isTerminal }
            // A result counts only when the entry is not terminal and the result is active,
            // belongs to the owner's request, and matches both the given generation and episode.
            val boundResult = result != null
                    && result.active
                    && result.requestId == entry.owner.requestId
                    && result.generation == generation
                    && result.episode == episode

            val matchedResult = if (boundResult) result else null;
            if (matchedResult != null) {
                matched.add(matchedResult);
            }
        }

        return matched;
    }

    @Synchronized
    fun terminateAll(reason: String): ArrayList<AttemptRecord> {
        val remaining = ArrayList<AttemptRecord>();
        entries.values
            .forEach { entry ->
                if (!entry.status.isTerminal) {
                    entry.status = LegState.TERMINAL;
                    entry.label = reason;

                    // Only entries terminated by this call add their result. Entries that were
                    // already terminal, or that have no result, add nothing.
                    val result = entry.result;
                    if (result != null) {
                        remaining.add(result);
                    }
                }
            }

        return remaining;
    }

}
