/*
 * Tracks retry state for one path target under the object's own lock. Switching to a new target
 * resets the attempt count, the retry time and the ticket. A ticket stays valid only while the
 * state is open and the ticket was issued for the current target.
 */
package app.vpn

internal class PathRetryState {
    var nextState: PathKey? = null
    var attempt = 0
    var retryAtMillis = 0L
    var generation = 0L
    var ticket: ConfigHolder? = null
    var closed = false

    @Synchronized
    fun isTicketValid(ticket: ConfigHolder): Boolean =
        !closed && this.ticket == ticket &&
            nextState == ticket.config

    /** Drops the pending ticket and keeps the next retry at least a second after [atMillis]. */
    @Synchronized
    fun clearTicket(candidate: ConfigHolder?, atMillis: Long) {
        // Only the current ticket can clear itself, so a stale ticket leaves the state unchanged.
        if (ticket != candidate) return
        ticket = null
        retryAtMillis = maxOf(retryAtMillis, atMillis + 1000L)
    }

    @Synchronized
    fun setNextState(next: PathKey) {
        if (nextState == next) return
        nextState = next
        attempt = 0
        retryAtMillis = 0L
        ticket = null
    }

    companion object {
        val RETRY_DELAYS_MS = longArrayOf(5_000L, 15_000L, 45_000L, 120_000L)
    }
}
