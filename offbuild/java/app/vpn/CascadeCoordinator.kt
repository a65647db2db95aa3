/*
 * Decides what happens to each auto-start request against the session runtime. A request either
 * starts a new dispatch, attaches to the live dispatch or the current connection, or is deferred
 * into one pending episode. The episode and dispatch fields are the shared state. handoff,
 * legEnded, retireAll and the dispatch swap in admit hold the instance lock, so a dispatch's leg
 * count rises and falls per ticket, and the dispatch retires when no legs remain. An episode ends
 * through commitEpisodeLeg when a matching connection is reached, through drainEpisode once the
 * runtime is quiescent, or through retireAll. Outcomes are written to the AttemptLedger and as
 * event lines.
 */
package app.vpn

import com.soltanex.MyVpnService
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * The sole owner of auto-start admission and decisions.
 *
 * A request either starts a dispatch, joins the live one, or is deferred into
 * an episode that is drained once the runtime is quiescent again.
 */
class CascadeCoordinator(
    private val runtime: SessionStateMachine,
    private val admission: SessionOwnerGate,
    private val ledger: AttemptLedger,
    private val service: ServiceHolder,
) {
    /**
     * The single pending episode, or null. deferOpenEpisode sets it, and commitEpisodeLeg,
     * drainEpisode and retireAll clear it.
     */
    private var episode: Episode? = null
    /**
     * The live dispatch, or null. admit replaces it, or clears it when the reconnect is refused.
     * It is also cleared when the dispatch retires or when retireAll runs.
     */
    private var dispatch: Dispatch? = null
    private val events: AutoEventSink = AutoEventSink { line -> appendAutoEvent(line) }
    /**
     * Ticket ids start at 1 because admit uses incrementAndGet, and the counter is atomic so ids
     * stay distinct across threads.
     */
    private val nextDispatchId = AtomicLong(0L)

    /** Defers [request] into the open episode, creating the episode if none exists. */
    fun deferOpenEpisode(
        request: AutoStartRequest,
        reason: String,
        snapshot: SessionSnapshot,
        recordOpenWindow: Boolean,
    ): AutoStartDecision {
        val existing = episode
        // This is the episode token of the current connection window, and it becomes the episode's
        // fence below.
        val windowToken = (service.owner as MyVpnService).cascadeEpisode
        // A prior attempt is only fenced when one is in flight right now.
        val (priorEpisode, priorGeneration) = if (service.isAttemptInFlight()) {
            windowToken to snapshot.generation
        } else {
            -1L to -1L
        }
        if (existing == null) {
            episode = Episode(
                request = request,
                open = recordOpenWindow,
                episode = windowToken,
                generation = snapshot.generation,
                priorEpisode = priorEpisode,
                priorGeneration = priorGeneration,
            )
        } else {
            // An explicit request displaces a non-explicit primary. The old primary moves into
            // deferredIds, so it is still committed or terminated together with the episode.
            if (request.kind == AutoStartRequest.Kind.EXPLICIT &&
                existing.request.kind != AutoStartRequest.Kind.EXPLICIT
            ) {
                val superseded = existing.request
                existing.deferredIds.add(superseded.requestId)
                ledger.updateEntry(
                    superseded.requestId,
                    LegState.DEFERRED,
                    "joined_explicit",
                    null,
                )
                existing.request = request
            } else {
                // Other requests, including a second explicit one, queue behind the current
                // primary.
                existing.deferredIds.add(request.requestId)
            }
        }
        // `existing` was read before any episode was created, so only a pre-existing episode is
        // merged. Its open flag can only go from true to false, its fence values only grow, and
        // its prior fence is replaced only by a later prior episode.
        existing?.let {
            it.open = it.open && recordOpenWindow
            it.episode = maxOf(it.episode, windowToken)
            it.generation = maxOf(it.generation, snapshot.generation)
            if (priorEpisode > it.priorEpisode) {
                it.priorEpisode = priorEpisode
                it.priorGeneration = priorGeneration
            }
        }
        // DEFER is recorded for the incoming request even when it has just become the episode's
        // primary.
        return logDecision(request, Verdict.DEFER, reason, snapshot)
    }

    /** Commits every request the episode owes to the connection reached at
     *  [episode]:[generation], unless that connection is fenced off; returns
     *  the number of committed requests. */
    fun commitEpisodeLeg(episode: Long, generation: Long): Int {
        // With no episode there is nothing owed, so 0 is returned.
        val open = this.episode ?: return 0
        // The checks run in order and the first match names the refusal. Example: with fence 5/2,
        // a connection at episode 5, generation 1 gives older_generation, while episode 4,
        // generation 2 gives older_episode.
        val refusal = when {
            !open.open -> "deferred_behind_teardown"
            generation < open.generation -> "older_generation"
            episode < open.episode -> "older_episode"
            open.priorEpisode >= 0L && episode == open.priorEpisode -> "prior_attempt"
            else -> null
        }
        if (refusal != null) {
            events.append(
                "AUTO_DEFER_COMMIT_REFUSED requestId=${open.request.requestId} episode=$episode " +
                    "runtimeGeneration=$generation fence=${open.episode}/${open.generation} " +
                    "prior=${open.priorEpisode}/${open.priorGeneration} reason=$refusal",
            )
            // A refused commit leaves the episode in place for a later commit, drain or retireAll.
            return 0
        }
        // The episode is cleared before the ledger updates, so a repeated call finds none and
        // returns 0 instead of committing the same requests twice.
        this.episode = null
        val requestIds = ArrayList<Long>()
        // The primary goes first, then deferred ids in insertion order. The count returned is 1
        // plus the number of deferred ids.
        requestIds.add(open.request.requestId)
        requestIds.addAll(open.deferredIds)
        for (requestId in requestIds) {
            // The route is marked bound because the connection already exists, unlike the unbound
            // routes admit creates.
            val route = AttemptRoute(requestId, episode, generation, true)
            ledger.updateEntry(
                requestId,
                LegState.COMMITTED,
                "connected_while_deferred",
                route,
            )
            events.append(routeLine(route, LegState.COMMITTED, "connected_while_deferred"))
        }
        return requestIds.size
    }

    /** Drains the open episode once the runtime is quiescent; returns true
     *  when its request started a new dispatch. */
    fun drainEpisode(source: String): Boolean {
        val episode = episode
        if (episode != null) {
            val deferredIds = episode.deferredIds
            val snapshot = runtime.snapshot()
            // A runtime that is not quiescent leaves the episode untouched and returns false, so a
            // later drain can retry.
            if (isQuiescent(snapshot)) {
                // The episode is cleared before admission, so whatever admit decides disposes of
                // all of its requests.
                this.episode = null
                if (!(service.owner as MyVpnService).userWantsOn()) {
                    // Every request this episode owes terminates instead of admitting.
                    terminate(episode.request.requestId, "user_off")
                    deferredIds.forEach { terminate(it, "user_off") }
                    events.append(
                        decisionLine(
                            AutoStartDecision(
                                episode.request,
                                Verdict.REFUSE,
                                "user_off_at_drain",
                                snapshot.phase,
                                null,
                            ),
                        ),
                    )
                    return false
                }
                // Deferred ids go in as joined. On START they are accepted behind the primary, and
                // on any refusal each is terminated with that refusal's reason. Because the
                // snapshot is quiescent, admit will call beginPrepare.
                if (admit(
                        episode.request,
                        snapshot,
                        deferredIds,
                        "drain_$source",
                    ).action == Verdict.START
                ) {
                    return true
                }
            }
        }
        return false
    }

    /** A leg of the live dispatch ended; the dispatch retires with its last leg. */
    @Synchronized
    fun legEnded(ticket: DispatchTicket, site: String) {
        val dispatch = dispatch ?: return
        // A stale ticket is ignored without an event, unlike handoff, which logs a refusal.
        if (dispatch.ticket != ticket) return
        dispatch.legs -= 1
        if (dispatch.legs > 0) {
            events.append("AUTO_DISPATCH_LEG_END ${ticket.describe()} site=$site legs=${dispatch.legs}")
            return
        }
        // When no legs remain, the dispatch retires with the site as its reason, and the identity
        // check in retireDispatch clears the field.
        retireDispatch(dispatch, site)
    }

    /** Records [verdict] for [request] in the ledger and the event log. */
    fun logDecision(
        request: AutoStartRequest,
        verdict: Verdict,
        reason: String,
        snapshot: SessionSnapshot,
    ): AutoStartDecision {
        // Any other verdict, such as OBSERVE, maps to OBSERVING. Decisions made here carry no
        // route.
        val state = when (verdict) {
            Verdict.START, Verdict.JOIN -> LegState.ACCEPTED
            Verdict.DEFER -> LegState.DEFERRED
            Verdict.REFUSE -> LegState.TERMINAL
            else -> LegState.OBSERVING
        }
        ledger.updateEntry(request.requestId, state, reason, null)
        val decision = AutoStartDecision(request, verdict, reason, snapshot.phase, null)
        events.append(decisionLine(decision))
        return decision
    }

    /** Terminates the open episode, the live dispatch and every pending ledger entry. */
    @Synchronized
    fun retireAll(reason: String) {
        episode?.let { open ->
            terminate(open.request.requestId, reason)
            // Every request the episode owes is terminated with the caller's reason.
            open.deferredIds.forEach { terminate(it, reason) }
        }
        episode = null
        // This logs the retirement directly instead of calling retireDispatch, so stranded
        // requests are not handled one by one here and held is always none. Pending entries are
        // terminated by ledger.terminateAll below.
        dispatch?.let { live ->
            events.append(
                "AUTO_DISPATCH_RETIRED ${live.ticket.describe()} episode=${live.episode} " +
                    "runtimeGeneration=${live.generation} bound=${if (live.bound) 1 else 0} " +
                    "stranded=${live.stranded.size} held=none reason=$reason",
            )
        }
        dispatch = null
        // terminateAll yields the routes it ended, and each one is logged as TERMINAL.
        for (route in ledger.terminateAll(reason)) {
            events.append(routeLine(route, LegState.TERMINAL, reason))
        }
    }

    /** Attaches [request] to the live [dispatch]. */
    fun joinDispatch(
        request: AutoStartRequest,
        dispatch: Dispatch,
        snapshot: SessionSnapshot,
    ): AutoStartDecision {
        // The check keeps stranded free of duplicates when the same request joins again.
        if (!dispatch.stranded.contains(request.requestId)) {
            dispatch.stranded.add(request.requestId)
        }
        val reason = "joined_dispatch_${dispatch.ticket.id}"
        // The route inherits the dispatch's episode, generation and bound flag.
        val route = AttemptRoute(request.requestId, dispatch.episode, dispatch.generation, dispatch.bound)
        ledger.updateEntry(request.requestId, LegState.ACCEPTED, reason, route)
        events.append(routeLine(route, LegState.ACCEPTED, reason))
        val decision = AutoStartDecision(request, Verdict.JOIN, reason, snapshot.phase, route)
        events.append(decisionLine(decision))
        return decision
    }

    /** Attaches [request] to the current connection: committed when it is
     *  already connected and running, observed otherwise. */
    fun observe(
        request: AutoStartRequest,
        reason: String,
        snapshot: SessionSnapshot,
    ): AutoStartDecision {
        val vpn = service.owner as MyVpnService
        // The route is marked bound and tagged with the service's current episode.
        val route = AttemptRoute(request.requestId, vpn.cascadeEpisode, snapshot.generation, true)
        // COMMITTED requires both CONNECTED progress and a Running runtime phase. Either one alone
        // yields OBSERVING.
        val state = if (MyVpnService.progressState.value == ConnectionProgress.CONNECTED &&
            vpn.runtimeState.snapshot().phase == SessionPhase.Running
        ) {
            LegState.COMMITTED
        } else {
            LegState.OBSERVING
        }
        ledger.updateEntry(request.requestId, state, reason, route)
        events.append(routeLine(route, state, reason))
        val decision = AutoStartDecision(request, Verdict.OBSERVE, reason, snapshot.phase, route)
        events.append(decisionLine(decision))
        return decision
    }

    /** Retains one more leg on the live dispatch if [ticket] is still current. */
    @Synchronized
    fun handoff(ticket: DispatchTicket, site: String): Boolean {
        val dispatch = dispatch
        // A leg is added only for the current ticket, and a stale or absent dispatch is logged
        // with stage retain.
        if (dispatch != null && dispatch.ticket == ticket) {
            dispatch.legs += 1
            events.append("AUTO_DISPATCH_HANDOFF ${ticket.describe()} site=$site legs=${dispatch.legs}")
            return true
        }
        events.append(refusalLine(ticket, site, dispatch, "retain"))
        return false
    }

    /**
     * This method takes no lock itself. Its callers here, legEnded and the swap in admit, already
     * hold the instance lock.
     */
    fun retireDispatch(dispatch: Dispatch, reason: String) {
        val vpn = service.owner as MyVpnService
        // The identity check ensures that retiring an older dispatch never clears a newer one
        // already installed.
        if (this.dispatch === dispatch) {
            this.dispatch = null
        }
        // The first matching hold wins, so waiting_physical takes precedence over exhaustion_hold.
        val held = when {
            vpn.waitingPhysical != null -> "waiting_physical"
            vpn.exhaustionHold.isActive() -> "exhaustion_hold"
            else -> "none"
        }
        // A held dispatch keeps its requests pending instead of terminating them.
        var stranded = 0
        if (held == "none") {
            for (pending in dispatch.stranded) {
                // Entries that are already terminal are skipped, so the count covers only newly
                // terminated ones. Example: with stranded [10, 11] and 11 already terminal,
                // stranded=1.
                if (ledger.snapshot(pending).state.isTerminal) continue
                stranded += 1
                val route = ledger.updateEntry(pending, LegState.TERMINAL, "attempt_$reason", null)
                // No event line is written when the ledger returns no route.
                if (route != null) {
                    events.append(routeLine(route, LegState.TERMINAL, "attempt_$reason"))
                }
            }
        }
        events.append(
            "AUTO_DISPATCH_RETIRED ${dispatch.ticket.describe()} episode=${dispatch.episode} " +
                "runtimeGeneration=${dispatch.generation} bound=${if (dispatch.bound) 1 else 0} " +
                "stranded=$stranded held=$held reason=$reason",
        )
    }

    /** Undoes a runtime start that this coordinator began itself. */
    fun rollbackStart(generation: Long, reason: String, began: Boolean) {
        // Only a start begun by admit's beginPrepare is undone. rollbackIfCurrent decides whether
        // the generation still matches, and an event is logged only when it rolled back.
        if (began) {
            if (runtime.rollbackIfCurrent(generation)) {
                val phase = runtime.snapshot().phase.name.lowercase(Locale.ROOT)
                events.append("AUTO_START_ROLLBACK runtimeGeneration=$generation reason=$reason phase=$phase")
            }
        }
    }

    /** Admission gate + dispatch for [request] and the requests [joined] to it. */
    fun admit(
        request: AutoStartRequest,
        snapshot: SessionSnapshot,
        joined: List<Long>,
        reason: String,
    ): AutoStartDecision {
        val vpn = service.owner as MyVpnService
        // A foreground failure refuses before the runtime is touched, so no rollback is needed.
        if (!vpn.ensureForeground()) {
            joined.forEach { terminate(it, "foreground_failed") }
            return logDecision(request, Verdict.REFUSE, "foreground_failed", snapshot)
        }
        // Only a quiescent runtime is claimed through beginPrepare. Otherwise admission proceeds
        // against the live runtime, and a START reason gains the _live_runtime suffix.
        val began = if (isQuiescent(snapshot)) {
            if (!runtime.beginPrepare()) {
                joined.forEach { terminate(it, "runtime_busy") }
                return logDecision(request, Verdict.REFUSE, "runtime_busy", snapshot)
            }
            true
        } else {
            false
        }
        // The generation is read after beginPrepare, so it names the runtime this call may have
        // started, and rollbackStart relies on it.
        val generation = runtime.getGeneration()
        val cascadeEpisode = vpn.cascadeEpisode
        val result = admission.tryAcquire(request.source, false, cascadeEpisode, generation)
        val lease = result.lease
        val outcome = result.outcome
        val code = outcome.code
        // START must come with a lease. Any other outcome falls through to the refusal at the end,
        // which uses outcome.code.
        if (outcome == AdmissionOutcome.START && lease != null) {
            val ticket = DispatchTicket(nextDispatchId.incrementAndGet(), request.requestId)
            // The route is unbound because no connection exists yet.
            val route = AttemptRoute(request.requestId, cascadeEpisode, generation, false)
            // Swapped under the lock that handoff and legEnded take, so a leg ending on another
            // thread meanwhile finds the old dispatch or this one.
            val opened = synchronized(this) {
                // The previous dispatch retires as superseded, and its non-terminal stranded
                // requests are terminated unless a hold is active.
                dispatch?.let { retireDispatch(it, "superseded_by_${request.requestId}") }
                val requestIds = ArrayList<Long>()
                requestIds.add(request.requestId)
                requestIds.addAll(joined)
                // The joined ids are stranded on this dispatch, so retiring it without a hold
                // terminates them too.
                val opened = Dispatch(ticket, requestIds, cascadeEpisode, generation)
                dispatch = opened
                opened
            }
            val accepted = try {
                // Explicit requests use a wait of 0 ms, and all others use 15000 ms.
                vpn.maybeHeadlessReconnect(
                    source = "auto_${request.source}",
                    waitMs = if (request.kind == AutoStartRequest.Kind.EXPLICIT) 0L else 15000L,
                    dispatch = ticket,
                )
            } finally {
                // The lease is released whether the reconnect returns or throws.
                admission.release(lease, "auto_request_dispatched")
            }
            if (!accepted) {
                synchronized(this) {
                    // The field is cleared only if nothing has replaced this dispatch in the
                    // meantime.
                    if (dispatch === opened) {
                        dispatch = null
                    }
                }
                joined.forEach { terminate(it, "dispatch_refused") }
                rollbackStart(generation, "dispatch_refused", began)
                // The snapshot is taken after rollback, so the refusal reports the restored phase.
                return logDecision(request, Verdict.REFUSE, "dispatch_refused", runtime.snapshot())
            }
            ledger.updateEntry(request.requestId, LegState.ACCEPTED, reason, route)
            events.append(routeLine(route, LegState.ACCEPTED, reason))
            for (requestId in joined) {
                val joinedRoute = AttemptRoute(requestId, cascadeEpisode, generation, false)
                ledger.updateEntry(requestId, LegState.ACCEPTED, "joined_${request.requestId}", joinedRoute)
                events.append(routeLine(joinedRoute, LegState.ACCEPTED, "joined_${request.requestId}"))
            }
            val decision = AutoStartDecision(
                request,
                Verdict.START,
                if (began) reason else reason + "_live_runtime",
                runtime.snapshot().phase,
                route,
            )
            events.append(decisionLine(decision))
            return decision
        }
        // The admission code is reused both as each joined request's terminal reason and in the
        // refusal reason.
        joined.forEach { terminate(it, code) }
        rollbackStart(generation, "admission_$code", began)
        return logDecision(request, Verdict.REFUSE, "admission_$code", runtime.snapshot())
    }

    /**
     * The request is marked terminal with no route and no event line.
     */
    fun terminate(requestId: Long, reason: String) {
        ledger.updateEntry(requestId, LegState.TERMINAL, reason, null)
    }

    companion object {
        /**
         * Quiescent means Idle or Failed with tun, upstream and hev all inactive. For example,
         * Failed with tunActive still set is not quiescent.
         */
        fun isQuiescent(snapshot: SessionSnapshot): Boolean =
            (snapshot.phase == SessionPhase.Idle || snapshot.phase == SessionPhase.Failed) &&
                !snapshot.tunActive && !snapshot.upstreamActive && !snapshot.hevActive

        fun refusalLine(
            ticket: DispatchTicket,
            site: String,
            live: Dispatch?,
            stage: String,
        ): String {
            val liveId = live?.ticket?.describe() ?: "none"
            // A null live dispatch gives no_live_dispatch, and a different ticket gives
            // wrong_dispatch.
            val reason = if (live == null) "no_live_dispatch" else "wrong_dispatch"
            return "AUTO_HANDOFF_REFUSED ${ticket.describe()} site=$site stage=$stage live=$liveId reason=$reason"
        }
    }
}
