/*
 * Keeps at most one stop ticket in activeTicket and controls what may run while it is set.
 * runBoundary wraps an operation and records its name for the STOP_LIFECYCLE lines built by
 * logTransition. markResourcesClosed, scheduleRetry and settle each check under the object lock
 * that the ticket is still activeTicket and matches the owner's generation before changing it. A
 * ticket moves from resources_closed (finished set) to settled, which clears activeTicket, and
 * only after that does runPendingFor release queued commands.
 */
package app.vpn

import app.callback.ClickCallback
import app.task.InitTask
import com.soltanex.MyVpnService
import java.util.ArrayList

internal class StopController(
    private val owner: SessionStateMachine,
    taskLimit: DirectExecutor,
    private val elapsedMs: VpnSupplier,
    schedule: DispatchFunction,
    private val cancelTask: Dispatcher,
    private val canRetry: VpnSupplier
) {
    @Volatile
    var activeTicket: SessionState? = null
    /**
     * A plain ArrayList; runPendingFor reads and clears it only inside synchronized(this).
     */
    val pendingTasks = ArrayList<DeferredCommand>()

    @Volatile
    var operationName = "none"

    /**
     * The finally block resets operationName to "none" even when block throws, and the exception
     * still propagates.
     */
    fun runBoundary(operation: String, block: ClickCallback): Any? {
        operationName = operation
        val ticket = activeTicket
        if (ticket != null) logTransition(ticket, "boundary_enter")
        else MyVpnService.v("STOP_LIFECYCLE stage=boundary_enter owner=${owner.getGeneration()} operation=$operation")

        return try {
            block.invoke()
        } finally {
            // Read again here because block may have set or cleared the ticket.
            val finishing = activeTicket
            if (finishing != null) logTransition(finishing, "boundary_exit")
            else MyVpnService.v("STOP_LIFECYCLE stage=boundary_exit owner=${owner.getGeneration()} operation=$operation")

            operationName = "none"
        }
    }

    /**
     * Returns how many commands were dispatched. With sequences [3, 5, 3] and sequence 3, two run,
     * one is dropped, the list ends empty and 2 is returned.
     */
    fun runPendingFor(sequence: Long): Int {
        var count = 0
        val commands: Iterable<DeferredCommand>

        synchronized(this) {
            // While a ticket is active, the queue is left untouched.
            if (activeTicket != null) return 0
            count = 0
            // The list is copied and cleared under the lock, so the dispatch and drop callbacks
            // run without holding it.
            commands = pendingTasks.toList()
            pendingTasks.clear()
        }

        // Commands for the given sequence are dispatched, all others dropped.
        for (item in commands) {
            if (item.sequence == sequence) {
                item.dispatch.run()
                count++
            } else {
                item.drop.run()
            }
        }
        return count
    }

    fun logTransition(ticket: SessionState, stage: String) {
        // token is taken as the start time and the result is clamped at zero: now 1200 and token
        // 1000 give 200, while now 900 gives 0.
        val elapsedSince = maxOf(0L, (elapsedMs.invoke() as Number).toLong() - ticket.token)
        MyVpnService.v("STOP_LIFECYCLE stage=$stage owner=${ticket.generation} elapsed_ms=$elapsedSince operation=$operationName retry_count=${ticket.step}")
    }

    /**
     * A ticket is stale once it is replaced or the owner's generation moves on.
     */
    fun isTicketCurrent(ticket: SessionState): Boolean =
        activeTicket === ticket && owner.getGeneration() == ticket.generation

    fun hasActiveTicket(): Boolean = activeTicket != null

    fun markResourcesClosed(ticket: SessionState): Boolean = synchronized(this) {
        val snapshot = owner.snapshot()
        if (!isTicketCurrent(ticket) || snapshot.tunActive || snapshot.hevActive || snapshot.upstreamActive) {
            false
        } else {
            ticket.finished = true
            logTransition(ticket, "resources_closed")
            true
        }
    }

    fun scheduleRetry(ticket: SessionState) {
        // Token identifying this scheduled retry; cleared again if the dispatch fails.
        val taskToken = synchronized(this) {
            if (!isTicketCurrent(ticket) || ticket.running || ticket.payload != null) return
            if (!(canRetry.invoke() as Boolean)) return

            // step is not advanced here. At 8 or more, cancelled is set once, so retry_exhausted
            // appears only a single time.
            if (ticket.step >= 8) {
                if (!ticket.cancelled) {
                    ticket.cancelled = true
                    logTransition(ticket, "retry_exhausted")
                }
                return
            }

            // Each retry gets a new object identity. The failure paths clear payload only if it
            // still holds this retry's token and not a newer one.
            val token = Any()
            ticket.payload = token
            logTransition(ticket, "retry_scheduled")
            token
        }
        try {
            // A false result and an exception both free payload, so a later scheduleRetry can try
            // again.
            if (!(cancelTask.invoke(250L, InitTask(this, ticket, taskToken, 4)) as Boolean)) {
                synchronized(this) {
                    if (ticket.payload === taskToken) {
                        ticket.payload = null
                        logTransition(ticket, "retry_dispatch_failed")
                    }
                }
            }
        } catch (exc: Exception) {
            synchronized(this) {
                if (ticket.payload === taskToken) {
                    ticket.payload = null
                    logTransition(ticket, "retry_dispatch_failed")
                }
            }
        }
    }

    /**
     * Needs finished, which markResourcesClosed sets, and needs the owner to accept the
     * generation. Only then is activeTicket cleared.
     */
    fun settle(ticket: SessionState, finishStopEffect: Runnable): Boolean = synchronized(this) {
        if (!isTicketCurrent(ticket) || !ticket.finished) return false
        if (!owner.finishStop(ticket.generation, finishStopEffect)) return false

        logTransition(ticket, "settled")
        activeTicket = null
        true
    }

    fun dispatchStart(ticket: SessionState, action: VpnStartAction, isRetry: Boolean) {
        try {
            MyVpnService.T(InitTask(this, ticket, action, 5))
        } catch (err: Throwable) {
            var stage: String
            synchronized(this) {
                // running is reset only if this ticket is still the active one.
                if (activeTicket === ticket) {
                    ticket.running = false
                }
                stage = if (isRetry) "retry_dispatch_failed" else "dispatch_failed"
            }
            logTransition(ticket, stage)
            // A failed retry is swallowed unless it is an Error. A failed first dispatch is always
            // rethrown.
            if (isRetry && err !is Error) return
            throw err
        }
    }
}
