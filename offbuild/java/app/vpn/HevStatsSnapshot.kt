/*
 * Holds one immutable reading of the native tunnel's counters, limits and policy versions, plus
 * five nested stat groups, and turns that reading into tagged log lines. Callers keep the previous
 * snapshot and pass it to trafficDeltaSince or deltaSince to get per-interval counts that never go
 * negative. Each describe method builds a space-separated key=value line, and the is predicates
 * work out enabled flags by matching exact policy values. Several describe methods reuse those
 * predicates, so a line's enabled flag agrees with the predicate. equals, hashCode and toString
 * each list every constructor property by hand.
 */
package app.vpn

/** Snapshot of the native tunnel's counters and policy fields. */
class HevStatsSnapshot(
    val txPackets: Long,
    val txBytes: Long,
    val rxPackets: Long,
    val rxBytes: Long,
    val udpTunWouldBlock: Long,
    val udpTunRetryOk: Long,
    val udpTunDropContinue: Long,
    val udpTunFatal: Long,
    val udpTunMaxAttempts: Long,
    val udpDuplexPolicyVersion: Long,
    val udpDuplexSendCalls: Long,
    val udpDuplexSentPackets: Long,
    val udpDuplexWouldBlock: Long,
    val udpDuplexPartial: Long,
    val udpDuplexZero: Long,
    val udpDuplexProbeAfterBackpressure: Long,
    val udpDuplexProbeDelayMaxUs: Long,
    val udpDuplexRxWithPending: Long,
    val udpDuplexPendingFramesMax: Long,
    val udpDuplexFatal: Long,
    val schedulerFairPolicyVersion: Long,
    val udpDlBatchPackets: Long,
    val udpDlMaxBatches: Long,
    val udpDlMaxVisitUs: Long,
    val tunMaxVisitPackets: Long,
    val tunMaxVisitUs: Long,
    val tunReads: Long,
    val tunForcedYields: Long,
    val tunPacketsPerVisitMax: Long,
    val tunRunMaxUs: Long,
    val tunYieldResumeMaxUs: Long,
    val tunWaitioResumeMaxUs: Long,
    val tunMutexWaitMaxUs: Long,
    val tunInputMaxUs: Long,
    val udpDlBatches: Long,
    val udpDlPackets: Long,
    val udpDlForcedYields: Long,
    val udpDlPacketsPerVisitMax: Long,
    val udpDlFullBatchStreakMax: Long,
    val udpDlVisitMaxUs: Long,
    val udpYieldResumeMaxUs: Long,
    val udpWaitioResumeMaxUs: Long,
    val udpMutexWaitMaxUs: Long,
    val udpInjectMaxUs: Long,
    val timerLateMaxUs: Long,
    val schedulerRuntimePolicyVersion: Long,
    val schedulerRuntimeClockKind: Long,
    val schedulerRuntimeAccountingKind: Long,
    val schedulerRuntimeSwitches: Long,
    val schedulerRuntimeSliceMaxUs: Long,
    val rtGuardPolicyVersion: Long,
    val rtGuardThresholdUs: Long,
    val rtOffenderCount: Long,
    val rtOffenderSeq: Long,
    val rtLastClass: Long,
    val rtLastPhase: Long,
    val rtLastSubjectId: Long,
    val rtLastSliceUs: Long,
    val rtLastSwitch: Long,
    val rtLastMonoUs: Long,
    val rtMaxClass: Long,
    val rtMaxPhase: Long,
    val rtMaxSubjectId: Long,
    val rtMaxSliceUs: Long,
    val rtMaxSwitch: Long,
    val rtMaxMonoUs: Long,
    val asyncLogPolicyVersion: Long,
    val asyncLogEnqueued: Long,
    val asyncLogDrained: Long,
    val asyncLogDropped: Long,
    val asyncLogHighWater: Long,
    val asyncLogEnqueueMaxUs: Long,
    val udpPeekPolicyVersion: Long,
    val udpPeekChecks: Long,
    val udpPeekReady: Long,
    val udpPeekPromoted: Long,
    val udpPeekEmpty: Long,
    val udpPeekErrors: Long,
    val udpWakeRescuePolicyVersion: Long,
    val udpWakeTunEvents: Long,
    val udpWakePollinEvents: Long,
    val udpWakeWaitingWoken: Long,
    val udpWakeRunningSeen: Long,
    val udpWakeArmed: Long,
    val udpWakePromotedTun: Long,
    val udpWakePromotedPollin: Long,
    val udpWakeDuplicate: Long,
    val udpWakeAlreadyFront: Long,
    val udpWakeCurrentSkip: Long,
    val udpWakePolloutIgnored: Long,
    val udpWakeRescueToRunMaxUs: Long,
    val udpPoolDropPackets: Long,
    val udpPoolDropBytes: Long,
    val udpWakeErrors: Long,
    val tunWakeRescuePolicyVersion: Long,
    val tunWakeEventCapacity: Long,
    val tunWakePollinEvents: Long,
    val tunWakeRunningSeen: Long,
    val tunWakeArmed: Long,
    val tunWakePromoted: Long,
    val tunWakeDuplicate: Long,
    val tunWakeAlreadyFront: Long,
    val tunWakeCurrentSkip: Long,
    val tunWakeRuns: Long,
    val tunWakeErrors: Long,
    val tunWakeRescueToRunMaxUs: Long,
    val tunWakeEventDropped: Long,
    val rescueOrderPolicyVersion: Long,
    val rescueOrderEventCapacity: Long,
    val rescueOrderArmed: Long,
    val rescueOrderInserted: Long,
    val rescueOrderRuns: Long,
    val rescueOrderOldestRuns: Long,
    val rescueOrderFifoViolations: Long,
    val rescueOrderOvertakePrevented: Long,
    val rescueOrderMaxPendingEqual: Long,
    val rescueOrderMaxToRunUs: Long,
    val rescueOrderEventDropped: Long,
    val rescueOrderErrors: Long,
    val reactorGuard: HevReactorGuardStats,
    val h339: HevUdpOffloadStats,
    val h340: HevUdpSessionPeekStats,
    val asyncLogTiming: HevAsyncLogTimingStats,
    val ctlPri: HevCtlPriStats,
) {
    /** TX and RX byte deltas since [previous], clamped to 0 if counters reset. */
    fun trafficDeltaSince(previous: HevStatsSnapshot?): HevNetworkMonitor.StatsDelta {
        // With no earlier snapshot, as on the first poll, both deltas are zero rather than the
        // full running totals, so the first interval never reports every byte since start.
        if (previous == null) return HevNetworkMonitor.StatsDelta(0, 0)
        // The method subtracts and then clamps: previous 1000 and current 1500 give 500. If the
        // native counters restarted and now read 200, then 200 - 1000 = -800 is clamped to 0, so
        // that interval reports no traffic instead of a negative amount.
        val txDelta = (txBytes - previous.txBytes).coerceAtLeast(0)
        // Receive bytes follow the same rule on their own, so one direction can clamp to 0 while
        // the other reports normally.
        val rxDelta = (rxBytes - previous.rxBytes).coerceAtLeast(0)
        // Only the byte counters feed this delta; the packet counters and every other field are
        // ignored.
        return HevNetworkMonitor.StatsDelta(txDelta, rxDelta)
    }

    // Gives value equality over all constructor properties, compared in declaration order, and
    // returns false at the first mismatch. Two snapshots polled at different times are equal only
    // if no field moved. A new constructor property must be added here, in hashCode and in
    // toString; otherwise snapshots that differ only in that property would compare equal.
    override fun equals(other: Any?): Boolean {
        // The identity check skips more than a hundred comparisons when an object is compared with
        // itself.
        if (this === other) return true
        // The is check also smart-casts other, so its fields can be read below; null and any other
        // type return false here.
        if (other !is HevStatsSnapshot) return false
        // The traffic counters come first, and any one unequal field ends the comparison at once.
        if (txPackets != other.txPackets) return false
        if (txBytes != other.txBytes) return false
        if (rxPackets != other.rxPackets) return false
        if (rxBytes != other.rxBytes) return false
        if (udpTunWouldBlock != other.udpTunWouldBlock) return false
        if (udpTunRetryOk != other.udpTunRetryOk) return false
        if (udpTunDropContinue != other.udpTunDropContinue) return false
        if (udpTunFatal != other.udpTunFatal) return false
        if (udpTunMaxAttempts != other.udpTunMaxAttempts) return false
        if (udpDuplexPolicyVersion != other.udpDuplexPolicyVersion) return false
        if (udpDuplexSendCalls != other.udpDuplexSendCalls) return false
        if (udpDuplexSentPackets != other.udpDuplexSentPackets) return false
        if (udpDuplexWouldBlock != other.udpDuplexWouldBlock) return false
        if (udpDuplexPartial != other.udpDuplexPartial) return false
        if (udpDuplexZero != other.udpDuplexZero) return false
        if (udpDuplexProbeAfterBackpressure != other.udpDuplexProbeAfterBackpressure) return false
        if (udpDuplexProbeDelayMaxUs != other.udpDuplexProbeDelayMaxUs) return false
        if (udpDuplexRxWithPending != other.udpDuplexRxWithPending) return false
        if (udpDuplexPendingFramesMax != other.udpDuplexPendingFramesMax) return false
        if (udpDuplexFatal != other.udpDuplexFatal) return false
        if (schedulerFairPolicyVersion != other.schedulerFairPolicyVersion) return false
        if (udpDlBatchPackets != other.udpDlBatchPackets) return false
        if (udpDlMaxBatches != other.udpDlMaxBatches) return false
        if (udpDlMaxVisitUs != other.udpDlMaxVisitUs) return false
        if (tunMaxVisitPackets != other.tunMaxVisitPackets) return false
        if (tunMaxVisitUs != other.tunMaxVisitUs) return false
        if (tunReads != other.tunReads) return false
        if (tunForcedYields != other.tunForcedYields) return false
        if (tunPacketsPerVisitMax != other.tunPacketsPerVisitMax) return false
        if (tunRunMaxUs != other.tunRunMaxUs) return false
        if (tunYieldResumeMaxUs != other.tunYieldResumeMaxUs) return false
        if (tunWaitioResumeMaxUs != other.tunWaitioResumeMaxUs) return false
        if (tunMutexWaitMaxUs != other.tunMutexWaitMaxUs) return false
        if (tunInputMaxUs != other.tunInputMaxUs) return false
        if (udpDlBatches != other.udpDlBatches) return false
        if (udpDlPackets != other.udpDlPackets) return false
        if (udpDlForcedYields != other.udpDlForcedYields) return false
        if (udpDlPacketsPerVisitMax != other.udpDlPacketsPerVisitMax) return false
        if (udpDlFullBatchStreakMax != other.udpDlFullBatchStreakMax) return false
        if (udpDlVisitMaxUs != other.udpDlVisitMaxUs) return false
        if (udpYieldResumeMaxUs != other.udpYieldResumeMaxUs) return false
        if (udpWaitioResumeMaxUs != other.udpWaitioResumeMaxUs) return false
        if (udpMutexWaitMaxUs != other.udpMutexWaitMaxUs) return false
        if (udpInjectMaxUs != other.udpInjectMaxUs) return false
        if (timerLateMaxUs != other.timerLateMaxUs) return false
        if (schedulerRuntimePolicyVersion != other.schedulerRuntimePolicyVersion) return false
        if (schedulerRuntimeClockKind != other.schedulerRuntimeClockKind) return false
        if (schedulerRuntimeAccountingKind != other.schedulerRuntimeAccountingKind) return false
        if (schedulerRuntimeSwitches != other.schedulerRuntimeSwitches) return false
        if (schedulerRuntimeSliceMaxUs != other.schedulerRuntimeSliceMaxUs) return false
        if (rtGuardPolicyVersion != other.rtGuardPolicyVersion) return false
        if (rtGuardThresholdUs != other.rtGuardThresholdUs) return false
        if (rtOffenderCount != other.rtOffenderCount) return false
        if (rtOffenderSeq != other.rtOffenderSeq) return false
        if (rtLastClass != other.rtLastClass) return false
        if (rtLastPhase != other.rtLastPhase) return false
        if (rtLastSubjectId != other.rtLastSubjectId) return false
        if (rtLastSliceUs != other.rtLastSliceUs) return false
        if (rtLastSwitch != other.rtLastSwitch) return false
        if (rtLastMonoUs != other.rtLastMonoUs) return false
        if (rtMaxClass != other.rtMaxClass) return false
        if (rtMaxPhase != other.rtMaxPhase) return false
        if (rtMaxSubjectId != other.rtMaxSubjectId) return false
        if (rtMaxSliceUs != other.rtMaxSliceUs) return false
        if (rtMaxSwitch != other.rtMaxSwitch) return false
        if (rtMaxMonoUs != other.rtMaxMonoUs) return false
        if (asyncLogPolicyVersion != other.asyncLogPolicyVersion) return false
        if (asyncLogEnqueued != other.asyncLogEnqueued) return false
        if (asyncLogDrained != other.asyncLogDrained) return false
        if (asyncLogDropped != other.asyncLogDropped) return false
        if (asyncLogHighWater != other.asyncLogHighWater) return false
        if (asyncLogEnqueueMaxUs != other.asyncLogEnqueueMaxUs) return false
        if (udpPeekPolicyVersion != other.udpPeekPolicyVersion) return false
        if (udpPeekChecks != other.udpPeekChecks) return false
        if (udpPeekReady != other.udpPeekReady) return false
        if (udpPeekPromoted != other.udpPeekPromoted) return false
        if (udpPeekEmpty != other.udpPeekEmpty) return false
        if (udpPeekErrors != other.udpPeekErrors) return false
        if (udpWakeRescuePolicyVersion != other.udpWakeRescuePolicyVersion) return false
        if (udpWakeTunEvents != other.udpWakeTunEvents) return false
        if (udpWakePollinEvents != other.udpWakePollinEvents) return false
        if (udpWakeWaitingWoken != other.udpWakeWaitingWoken) return false
        if (udpWakeRunningSeen != other.udpWakeRunningSeen) return false
        if (udpWakeArmed != other.udpWakeArmed) return false
        if (udpWakePromotedTun != other.udpWakePromotedTun) return false
        if (udpWakePromotedPollin != other.udpWakePromotedPollin) return false
        if (udpWakeDuplicate != other.udpWakeDuplicate) return false
        if (udpWakeAlreadyFront != other.udpWakeAlreadyFront) return false
        if (udpWakeCurrentSkip != other.udpWakeCurrentSkip) return false
        if (udpWakePolloutIgnored != other.udpWakePolloutIgnored) return false
        if (udpWakeRescueToRunMaxUs != other.udpWakeRescueToRunMaxUs) return false
        if (udpPoolDropPackets != other.udpPoolDropPackets) return false
        if (udpPoolDropBytes != other.udpPoolDropBytes) return false
        if (udpWakeErrors != other.udpWakeErrors) return false
        if (tunWakeRescuePolicyVersion != other.tunWakeRescuePolicyVersion) return false
        if (tunWakeEventCapacity != other.tunWakeEventCapacity) return false
        if (tunWakePollinEvents != other.tunWakePollinEvents) return false
        if (tunWakeRunningSeen != other.tunWakeRunningSeen) return false
        if (tunWakeArmed != other.tunWakeArmed) return false
        if (tunWakePromoted != other.tunWakePromoted) return false
        if (tunWakeDuplicate != other.tunWakeDuplicate) return false
        if (tunWakeAlreadyFront != other.tunWakeAlreadyFront) return false
        if (tunWakeCurrentSkip != other.tunWakeCurrentSkip) return false
        if (tunWakeRuns != other.tunWakeRuns) return false
        if (tunWakeErrors != other.tunWakeErrors) return false
        if (tunWakeRescueToRunMaxUs != other.tunWakeRescueToRunMaxUs) return false
        if (tunWakeEventDropped != other.tunWakeEventDropped) return false
        if (rescueOrderPolicyVersion != other.rescueOrderPolicyVersion) return false
        if (rescueOrderEventCapacity != other.rescueOrderEventCapacity) return false
        if (rescueOrderArmed != other.rescueOrderArmed) return false
        if (rescueOrderInserted != other.rescueOrderInserted) return false
        if (rescueOrderRuns != other.rescueOrderRuns) return false
        if (rescueOrderOldestRuns != other.rescueOrderOldestRuns) return false
        if (rescueOrderFifoViolations != other.rescueOrderFifoViolations) return false
        if (rescueOrderOvertakePrevented != other.rescueOrderOvertakePrevented) return false
        if (rescueOrderMaxPendingEqual != other.rescueOrderMaxPendingEqual) return false
        if (rescueOrderMaxToRunUs != other.rescueOrderMaxToRunUs) return false
        if (rescueOrderEventDropped != other.rescueOrderEventDropped) return false
        if (rescueOrderErrors != other.rescueOrderErrors) return false
        // The five nested groups are compared with their own equals, so this result depends on how
        // those types define equality.
        if (reactorGuard != other.reactorGuard) return false
        if (h339 != other.h339) return false
        if (h340 != other.h340) return false
        if (asyncLogTiming != other.asyncLogTiming) return false
        if (ctlPri != other.ctlPri) return false
        // This line is reached only when every Long field and every nested group matched.
        return true
    }

    // Folds every field into the hash by multiplying by 31, in the same order as equals, so equal
    // snapshots give equal hashes as the equals and hashCode contract requires.
    override fun hashCode(): Int {
        // Long.hashCode combines the high and low 32 bits, so counters above the Int range still
        // change the hash.
        var result = txPackets.hashCode()
        // Int arithmetic wraps silently on overflow here; that only mixes the hash and never
        // throws.
        result = 31 * result + txBytes.hashCode()
        result = 31 * result + rxPackets.hashCode()
        result = 31 * result + rxBytes.hashCode()
        result = 31 * result + udpTunWouldBlock.hashCode()
        result = 31 * result + udpTunRetryOk.hashCode()
        result = 31 * result + udpTunDropContinue.hashCode()
        result = 31 * result + udpTunFatal.hashCode()
        result = 31 * result + udpTunMaxAttempts.hashCode()
        result = 31 * result + udpDuplexPolicyVersion.hashCode()
        result = 31 * result + udpDuplexSendCalls.hashCode()
        result = 31 * result + udpDuplexSentPackets.hashCode()
        result = 31 * result + udpDuplexWouldBlock.hashCode()
        result = 31 * result + udpDuplexPartial.hashCode()
        result = 31 * result + udpDuplexZero.hashCode()
        result = 31 * result + udpDuplexProbeAfterBackpressure.hashCode()
        result = 31 * result + udpDuplexProbeDelayMaxUs.hashCode()
        result = 31 * result + udpDuplexRxWithPending.hashCode()
        result = 31 * result + udpDuplexPendingFramesMax.hashCode()
        result = 31 * result + udpDuplexFatal.hashCode()
        result = 31 * result + schedulerFairPolicyVersion.hashCode()
        result = 31 * result + udpDlBatchPackets.hashCode()
        result = 31 * result + udpDlMaxBatches.hashCode()
        result = 31 * result + udpDlMaxVisitUs.hashCode()
        result = 31 * result + tunMaxVisitPackets.hashCode()
        result = 31 * result + tunMaxVisitUs.hashCode()
        result = 31 * result + tunReads.hashCode()
        result = 31 * result + tunForcedYields.hashCode()
        result = 31 * result + tunPacketsPerVisitMax.hashCode()
        result = 31 * result + tunRunMaxUs.hashCode()
        result = 31 * result + tunYieldResumeMaxUs.hashCode()
        result = 31 * result + tunWaitioResumeMaxUs.hashCode()
        result = 31 * result + tunMutexWaitMaxUs.hashCode()
        result = 31 * result + tunInputMaxUs.hashCode()
        result = 31 * result + udpDlBatches.hashCode()
        result = 31 * result + udpDlPackets.hashCode()
        result = 31 * result + udpDlForcedYields.hashCode()
        result = 31 * result + udpDlPacketsPerVisitMax.hashCode()
        result = 31 * result + udpDlFullBatchStreakMax.hashCode()
        result = 31 * result + udpDlVisitMaxUs.hashCode()
        result = 31 * result + udpYieldResumeMaxUs.hashCode()
        result = 31 * result + udpWaitioResumeMaxUs.hashCode()
        result = 31 * result + udpMutexWaitMaxUs.hashCode()
        result = 31 * result + udpInjectMaxUs.hashCode()
        result = 31 * result + timerLateMaxUs.hashCode()
        result = 31 * result + schedulerRuntimePolicyVersion.hashCode()
        result = 31 * result + schedulerRuntimeClockKind.hashCode()
        result = 31 * result + schedulerRuntimeAccountingKind.hashCode()
        result = 31 * result + schedulerRuntimeSwitches.hashCode()
        result = 31 * result + schedulerRuntimeSliceMaxUs.hashCode()
        result = 31 * result + rtGuardPolicyVersion.hashCode()
        result = 31 * result + rtGuardThresholdUs.hashCode()
        result = 31 * result + rtOffenderCount.hashCode()
        result = 31 * result + rtOffenderSeq.hashCode()
        result = 31 * result + rtLastClass.hashCode()
        result = 31 * result + rtLastPhase.hashCode()
        result = 31 * result + rtLastSubjectId.hashCode()
        result = 31 * result + rtLastSliceUs.hashCode()
        result = 31 * result + rtLastSwitch.hashCode()
        result = 31 * result + rtLastMonoUs.hashCode()
        result = 31 * result + rtMaxClass.hashCode()
        result = 31 * result + rtMaxPhase.hashCode()
        result = 31 * result + rtMaxSubjectId.hashCode()
        result = 31 * result + rtMaxSliceUs.hashCode()
        result = 31 * result + rtMaxSwitch.hashCode()
        result = 31 * result + rtMaxMonoUs.hashCode()
        result = 31 * result + asyncLogPolicyVersion.hashCode()
        result = 31 * result + asyncLogEnqueued.hashCode()
        result = 31 * result + asyncLogDrained.hashCode()
        result = 31 * result + asyncLogDropped.hashCode()
        result = 31 * result + asyncLogHighWater.hashCode()
        result = 31 * result + asyncLogEnqueueMaxUs.hashCode()
        result = 31 * result + udpPeekPolicyVersion.hashCode()
        result = 31 * result + udpPeekChecks.hashCode()
        result = 31 * result + udpPeekReady.hashCode()
        result = 31 * result + udpPeekPromoted.hashCode()
        result = 31 * result + udpPeekEmpty.hashCode()
        result = 31 * result + udpPeekErrors.hashCode()
        result = 31 * result + udpWakeRescuePolicyVersion.hashCode()
        result = 31 * result + udpWakeTunEvents.hashCode()
        result = 31 * result + udpWakePollinEvents.hashCode()
        result = 31 * result + udpWakeWaitingWoken.hashCode()
        result = 31 * result + udpWakeRunningSeen.hashCode()
        result = 31 * result + udpWakeArmed.hashCode()
        result = 31 * result + udpWakePromotedTun.hashCode()
        result = 31 * result + udpWakePromotedPollin.hashCode()
        result = 31 * result + udpWakeDuplicate.hashCode()
        result = 31 * result + udpWakeAlreadyFront.hashCode()
        result = 31 * result + udpWakeCurrentSkip.hashCode()
        result = 31 * result + udpWakePolloutIgnored.hashCode()
        result = 31 * result + udpWakeRescueToRunMaxUs.hashCode()
        result = 31 * result + udpPoolDropPackets.hashCode()
        result = 31 * result + udpPoolDropBytes.hashCode()
        result = 31 * result + udpWakeErrors.hashCode()
        result = 31 * result + tunWakeRescuePolicyVersion.hashCode()
        result = 31 * result + tunWakeEventCapacity.hashCode()
        result = 31 * result + tunWakePollinEvents.hashCode()
        result = 31 * result + tunWakeRunningSeen.hashCode()
        result = 31 * result + tunWakeArmed.hashCode()
        result = 31 * result + tunWakePromoted.hashCode()
        result = 31 * result + tunWakeDuplicate.hashCode()
        result = 31 * result + tunWakeAlreadyFront.hashCode()
        result = 31 * result + tunWakeCurrentSkip.hashCode()
        result = 31 * result + tunWakeRuns.hashCode()
        result = 31 * result + tunWakeErrors.hashCode()
        result = 31 * result + tunWakeRescueToRunMaxUs.hashCode()
        result = 31 * result + tunWakeEventDropped.hashCode()
        result = 31 * result + rescueOrderPolicyVersion.hashCode()
        result = 31 * result + rescueOrderEventCapacity.hashCode()
        result = 31 * result + rescueOrderArmed.hashCode()
        result = 31 * result + rescueOrderInserted.hashCode()
        result = 31 * result + rescueOrderRuns.hashCode()
        result = 31 * result + rescueOrderOldestRuns.hashCode()
        result = 31 * result + rescueOrderFifoViolations.hashCode()
        result = 31 * result + rescueOrderOvertakePrevented.hashCode()
        result = 31 * result + rescueOrderMaxPendingEqual.hashCode()
        result = 31 * result + rescueOrderMaxToRunUs.hashCode()
        result = 31 * result + rescueOrderEventDropped.hashCode()
        result = 31 * result + rescueOrderErrors.hashCode()
        // Nested groups contribute through their own hashCode, which must agree with their equals
        // for this class's contract to hold.
        result = 31 * result + reactorGuard.hashCode()
        result = 31 * result + h339.hashCode()
        result = 31 * result + h340.hashCode()
        result = 31 * result + asyncLogTiming.hashCode()
        result = 31 * result + ctlPri.hashCode()
        return result
    }

    // Renders the duplex send counters as one HEV_UDP_DUPLEX_FAIR line. The values are cumulative
    // counters, not deltas, and udpDuplexPolicyVersion is not printed.
    fun describeDuplexFair(): String =
        "HEV_UDP_DUPLEX_FAIR" +
            " send_calls=$udpDuplexSendCalls" +
            " sent_packets=$udpDuplexSentPackets" +
            " wouldblock=$udpDuplexWouldBlock" +
            " partial=$udpDuplexPartial" +
            " zero=$udpDuplexZero" +
            " probe_after_backpressure=$udpDuplexProbeAfterBackpressure" +
            " probe_delay_max_us=$udpDuplexProbeDelayMaxUs" +
            " rx_with_pending=$udpDuplexRxWithPending" +
            " pending_frames_max=$udpDuplexPendingFramesMax" +
            " fatal=$udpDuplexFatal"

    // Reports the four UDP-to-tun outcome counters. udpTunMaxAttempts is left out of this line and
    // appears only in toString.
    fun describeEagain(): String =
        "HEV_UDP_EAGAIN" +
            " wouldblock=$udpTunWouldBlock" +
            " retry_ok=$udpTunRetryOk" +
            " drop_continue=$udpTunDropContinue" +
            " fatal=$udpTunFatal"

    // The enabled flag is worked out here from two fields rather than read from native;
    // authority=cached_run_tree is literal text, printed whatever the policy fields hold.
    fun describeReactorGuardConfig(): String {
        // Enabled only for policy 1 with a 256-event capacity.
        val enabled = reactorGuard.policyVersion == 1L && reactorGuard.eventCapacity == 256L
        // event_capacity prints the raw value, so a capacity other than 256 shows up next to
        // enabled=0 and explains the flag.
        return "HEV_REACTOR_GUARD_CONFIG" +
            " enabled=${if (enabled) 1 else 0}" +
            " policy_version=${reactorGuard.policyVersion}" +
            " authority=cached_run_tree" +
            " event_capacity=${reactorGuard.eventCapacity}"
    }

    // Lists the reactorGuard group's counters exactly as they stand. No enabled check is made, so
    // this line is produced even when the config line reports enabled=0.
    fun describeReactorGuard(): String =
        "HEV_REACTOR_GUARD" +
            " checks=${reactorGuard.checks}" +
            " zero_polls=${reactorGuard.zeroPolls}" +
            " blocking_waits=${reactorGuard.blockingWaits}" +
            " count_zero_tree_ready=${reactorGuard.countZeroTreeReady}" +
            " guard_skips=${reactorGuard.guardSkips}" +
            " tree_empty_count_nonzero=${reactorGuard.treeEmptyCountNonzero}" +
            " pending_without_tree=${reactorGuard.pendingWithoutTree}" +
            " slow_waits=${reactorGuard.slowWaits}" +
            " wait_max_us=${reactorGuard.waitMaxUs}" +
            " event_dropped=${reactorGuard.eventDropped}" +
            " errors=${reactorGuard.errors}"

    // Nothing here checks rescueOrderPolicyVersion, so read these counters alongside the enabled
    // flag from describeRescueOrderConfig.
    fun describeRescueOrder(): String =
        "HEV_RESCUE_ORDER" +
            " armed=$rescueOrderArmed" +
            " inserted=$rescueOrderInserted" +
            " runs=$rescueOrderRuns" +
            " oldest_runs=$rescueOrderOldestRuns" +
            " fifo_violations=$rescueOrderFifoViolations" +
            " overtake_prevented=$rescueOrderOvertakePrevented" +
            " max_pending_equal=$rescueOrderMaxPendingEqual" +
            " max_to_run_us=$rescueOrderMaxToRunUs" +
            " event_dropped=$rescueOrderEventDropped" +
            " errors=$rescueOrderErrors"

    // Only policy_version, event_capacity and enabled vary. The policy, equal_key,
    // rescue_before_normal and duplicate keys are literal text, printed the same whether enabled
    // is 1 or 0.
    fun describeRescueOrderConfig(): String {
        // Both values must match exactly. Policy 1 with capacity 4096 gives enabled=1, while
        // policy 1 with capacity 2048, or policy 2 with 4096, gives enabled=0.
        val enabled =
            rescueOrderPolicyVersion == 1L &&
                rescueOrderEventCapacity == 4096L
        return "HEV_RESCUE_ORDER_CONFIG" +
            " enabled=${if (enabled) 1 else 0}" +
            " policy_version=$rescueOrderPolicyVersion" +
            " policy=stable_fifo" +
            " equal_key=oldest_first" +
            " rescue_before_normal=1" +
            " duplicate=preserve_order" +
            " event_capacity=$rescueOrderEventCapacity"
    }

    // Prints the tun wake rescue counters as cumulative totals, without any policy check.
    fun describeTunWakeRescue(): String =
        "HEV_TUN_WAKE_RESCUE" +
            " pollin_events=$tunWakePollinEvents" +
            " running_seen=$tunWakeRunningSeen" +
            " armed=$tunWakeArmed" +
            " promoted=$tunWakePromoted" +
            " duplicate=$tunWakeDuplicate" +
            " already_front=$tunWakeAlreadyFront" +
            " current_skip=$tunWakeCurrentSkip" +
            " runs=$tunWakeRuns" +
            " errors=$tunWakeErrors" +
            " rescue_to_run_max_us=$tunWakeRescueToRunMaxUs" +
            " event_dropped=$tunWakeEventDropped"

    // Mixes fixed descriptive keys with three live values: the policy version, tunMaxVisitPackets
    // from the fair scheduler settings, and tunWakeEventCapacity.
    fun describeTunWakeRescueConfig(): String {
        // Unlike the reactor guard and rescue order configs, only the policy version is checked
        // here; tunWakeEventCapacity is printed but does not affect enabled.
        val enabled = tunWakeRescuePolicyVersion == 1L
        return "HEV_TUN_WAKE_RESCUE_CONFIG" +
            " enabled=${if (enabled) 1 else 0}" +
            " policy_version=$tunWakeRescuePolicyVersion" +
            " class=TUN_IO" +
            " event=POLLIN" +
            " running_only=1" +
            " current_skip=1" +
            " coalesced=1" +
            " already_front=cached_first_match" +
            " visit_packets=$tunMaxVisitPackets" +
            " event_capacity=$tunWakeEventCapacity" +
            " priority=unchanged" +
            " quantum=unchanged"
    }

    // udpPoolDropPackets and udpPoolDropBytes are printed with the wake counters, so pool drops
    // appear on this line rather than on a line of their own.
    fun describeWakeRescue(): String =
        "HEV_UDP_WAKE_RESCUE" +
            " tun_events=$udpWakeTunEvents" +
            " pollin_events=$udpWakePollinEvents" +
            " waiting_woken=$udpWakeWaitingWoken" +
            " running_seen=$udpWakeRunningSeen" +
            " armed=$udpWakeArmed" +
            " promoted_tun=$udpWakePromotedTun" +
            " promoted_pollin=$udpWakePromotedPollin" +
            " duplicate=$udpWakeDuplicate" +
            " already_front=$udpWakeAlreadyFront" +
            " current_skip=$udpWakeCurrentSkip" +
            " pollout_ignored=$udpWakePolloutIgnored" +
            " rescue_to_run_max_us=$udpWakeRescueToRunMaxUs" +
            " udp_pool_drop_packets=$udpPoolDropPackets" +
            " udp_pool_drop_bytes=$udpPoolDropBytes" +
            " errors=$udpWakeErrors"

    // enabled is 1 only when udpWakeRescuePolicyVersion is exactly 1; every key after
    // policy_version is fixed text.
    fun describeWakeRescueConfig(): String =
        "HEV_UDP_WAKE_RESCUE_CONFIG" +
            " enabled=${if (udpWakeRescuePolicyVersion == 1L) 1 else 0}" +
            " policy_version=$udpWakeRescuePolicyVersion" +
            " scope=session_udp" +
            " reasons=tun_rx,pollin" +
            " pollout=ignore" +
            " duplicate=coalesce" +
            " priority=unchanged" +
            " quantum=unchanged"

    // Prints the five peek counters. describePeekSession repeats the same counters with an extra
    // bypassed count, so renaming a key here may call for the same change there.
    fun describePeekProtect(): String =
        "HEV_UDP_PEEK_PROTECT" +
            " checks=$udpPeekChecks" +
            " ready=$udpPeekReady" +
            " promoted=$udpPeekPromoted" +
            " empty=$udpPeekEmpty" +
            " errors=$udpPeekErrors"

    // Mixes sources: bypassed comes from h340, while checks, ready, promoted, empty and errors are
    // the top-level udpPeek fields, not values from h340.
    fun describePeekSession(): String =
        "HEV_UDP_SESSION_PEEK" +
            " bypassed=${h340.udpSessionPeekBypassed}" +
            " checks=$udpPeekChecks" +
            " ready=$udpPeekReady" +
            " promoted=$udpPeekPromoted" +
            " empty=$udpPeekEmpty" +
            " errors=$udpPeekErrors"

    // The mode and waitio_ready keys switch together on one flag. Policy 1 gives msg_peek_dontwait
    // and yield; any other version gives unsupported for both.
    fun describePeekProtectConfig(): String {
        // This is the same exact-1 rule as the wake rescue config, so udpPeekPolicyVersion 2
        // prints enabled=0.
        val enabled = udpPeekPolicyVersion == 1L
        return "HEV_UDP_PEEK_PROTECT_CONFIG" +
            " enabled=${if (enabled) 1 else 0}" +
            " policy_version=$udpPeekPolicyVersion" +
            " mode=${if (enabled) "msg_peek_dontwait" else "unsupported"}" +
            " waitio_ready=${if (enabled) "yield" else "unsupported"}" +
            " scope=session_udp"
    }

    // The mode comes from isUdpSessionPeekBypassed. Policy 1 with requested 0 and effective 0
    // prints bypass_control_stream; every other combination, including an unknown policy version,
    // prints msg_peek_dontwait.
    fun describeSessionPeekPolicy(): String =
        "HEV_UDP_SESSION_PEEK_POLICY" +
            " policy_version=${h340.udpSessionPeekPolicyVersion}" +
            " requested=${h340.udpSessionPeekRequested}" +
            " effective=${h340.udpSessionPeekEffective}" +
            " mode=${if (isUdpSessionPeekBypassed()) {
                "bypass_control_stream"
            } else {
                "msg_peek_dontwait"
            }}" +
            " scope=udp_in_udp" +
            " source=native_stats"

    // Mixes cumulative counts (reads, batches, packets, forced yields) with microsecond maxima,
    // all taken straight from native fields; this class resets neither kind between polls.
    fun describeSchedFair(): String =
        "HEV_SCHED_FAIR" +
            " tun_reads=$tunReads" +
            " tun_forced_yields=$tunForcedYields" +
            " tun_visit_packets_max=$tunPacketsPerVisitMax" +
            " tun_run_max_us=$tunRunMaxUs" +
            " tun_yield_resume_max_us=$tunYieldResumeMaxUs" +
            " tun_waitio_resume_max_us=$tunWaitioResumeMaxUs" +
            " tun_mutex_wait_max_us=$tunMutexWaitMaxUs" +
            " tun_input_max_us=$tunInputMaxUs" +
            " udp_dl_batches=$udpDlBatches" +
            " udp_dl_packets=$udpDlPackets" +
            " udp_dl_forced_yields=$udpDlForcedYields" +
            " udp_dl_visit_packets_max=$udpDlPacketsPerVisitMax" +
            " udp_dl_full_streak_max=$udpDlFullBatchStreakMax" +
            " udp_dl_visit_max_us=$udpDlVisitMaxUs" +
            " udp_yield_resume_max_us=$udpYieldResumeMaxUs" +
            " udp_waitio_resume_max_us=$udpWaitioResumeMaxUs" +
            " udp_mutex_wait_max_us=$udpMutexWaitMaxUs" +
            " udp_inject_max_us=$udpInjectMaxUs" +
            " timer_late_max_us=$timerLateMaxUs"

    // Any positive schedulerFairPolicyVersion counts as enabled, where the other configs require
    // exactly 1. Zero or below falls to a fixed line that prints policy_version=0 whatever the
    // field holds. udp_dl_max_packets is derived: 32 batch packets times 4 max batches gives 128.
    fun describeSchedFairConfig(): String =
        if (schedulerFairPolicyVersion > 0L) {
            "HEV_SCHED_FAIR_CONFIG enabled=1" +
                " policy_version=$schedulerFairPolicyVersion" +
                " udp_dl_batch_packets=$udpDlBatchPackets" +
                " udp_dl_max_batches=$udpDlMaxBatches" +
                " udp_dl_max_packets=${udpDlBatchPackets * udpDlMaxBatches}" +
                " udp_dl_us=$udpDlMaxVisitUs" +
                " tun_packets=$tunMaxVisitPackets" +
                " tun_us=$tunMaxVisitUs"
        } else {
            "HEV_SCHED_FAIR_CONFIG enabled=0 policy_version=0 policy=unsupported"
        }

    /** Policy 1 with the coarse monotonic clock (kind 2) and wall accounting (kind 1). */
    fun isSchedRuntimeActive(): Boolean =
        schedulerRuntimePolicyVersion == 1L &&
            schedulerRuntimeClockKind == 2L &&
            schedulerRuntimeAccountingKind == 1L

    // Requires the runtime scheduler predicate plus exact guard values: guard policy 1, threshold
    // 250000 and async log policy 1. A snapshot with threshold 200000 is reported inactive even
    // though its guard policy is 1.
    fun isRtGuardActive(): Boolean =
        isSchedRuntimeActive() &&
            rtGuardPolicyVersion == 1L &&
            rtGuardThresholdUs == 250000L &&
            asyncLogPolicyVersion == 1L

    // All ten conditions on h339 must hold. For example, 7 workers instead of 8, or init_failed 1,
    // makes the result false. udpUploadOffloadMaxBatch only has to be positive, and the three task
    // phase fields are checked here as well.
    fun isUploadOffloadActive(): Boolean =
        h339.udpUploadOffloadPolicyVersion == 3L &&
            h339.udpUploadOffloadRequested == 1L &&
            h339.taskPhasePolicyVersion == 3L &&
            h339.taskPhaseRequested == 1L &&
            h339.udpUploadOffloadEffective == 1L &&
            h339.udpUploadOffloadWorkers == 8L &&
            h339.udpUploadOffloadTransportOk == 1L &&
            h339.udpUploadOffloadInitFailed == 0L &&
            h339.udpUploadOffloadMaxBatch > 0 &&
            h339.taskPhaseEffective == 1L

    // True only for an opt-out under policy 1; policy 0 or any other version returns false,
    // whatever requested and effective hold.
    fun isUdpSessionPeekBypassed(): Boolean =
        h340.udpSessionPeekPolicyVersion == 1L &&
            h340.udpSessionPeekRequested == 0L &&
            h340.udpSessionPeekEffective == 0L

    // enabled follows taskPhaseEffective alone: requested=1 with effective=0 prints enabled=0, and
    // the policy version does not gate it. isUploadOffloadActive checks the same fields more
    // strictly.
    fun describeTaskPhaseConfig(): String {
        val enabled =
            h339.taskPhaseEffective == 1L
        return "HEV_TASK_PHASE_CONFIG" +
            " enabled=${if (enabled) 1 else 0}" +
            " policy_version=${h339.taskPhasePolicyVersion}" +
            " requested=${h339.taskPhaseRequested}" +
            " effective=${h339.taskPhaseEffective}"
    }

    // Prints every offload field that isUploadOffloadActive tests but leaves out the task phase
    // fields. If enabled=0 while every printed value looks right, a task phase field failed;
    // describeTaskPhaseConfig shows those fields.
    fun describeUploadOffload(): String {
        // Reusing the predicate keeps this line's enabled flag the same as isUploadOffloadActive.
        val enabled = isUploadOffloadActive()
        return "HEV_UDP_UPLOAD_OFFLOAD_CONFIG" +
            " enabled=${if (enabled) 1 else 0}" +
            " policy_version=${h339.udpUploadOffloadPolicyVersion}" +
            " requested=${h339.udpUploadOffloadRequested}" +
            " effective=${h339.udpUploadOffloadEffective}" +
            " workers=${h339.udpUploadOffloadWorkers}" +
            " transport_ok=${h339.udpUploadOffloadTransportOk}" +
            " init_failed=${h339.udpUploadOffloadInitFailed}" +
            " max_batch=${h339.udpUploadOffloadMaxBatch}"
    }

    // enabled comes from isRtGuardActive, but the sync I/O and async_ring keys depend only on
    // asyncLogPolicyVersion, and attribution depends only on rtGuardPolicyVersion. So one line can
    // show async_ring=512x512 next to enabled=0.
    fun describeRtGuardConfig(): String {
        val active = isRtGuardActive()
        // Async log policy 1 sets both sync I/O keys to 0; any other version prints 1 for both and
        // unsupported for async_ring.
        val measured = asyncLogPolicyVersion == 1L
        return "HEV_RT_GUARD_CONFIG" +
            " enabled=${if (active) 1 else 0}" +
            " policy_version=$rtGuardPolicyVersion" +
            " threshold_us=$rtGuardThresholdUs" +
            " sync_file_io=${if (measured) 0 else 1}" +
            " sync_logcat_io=${if (measured) 0 else 1}" +
            " async_ring=${if (measured) {
                "512x512"
            } else {
                "unsupported"
            }}" +
            " attribution=${if (rtGuardPolicyVersion == 1L) {
                "class_phase"
            } else {
                "unsupported"
            }}"
    }

    // The timing block is an if expression inside the string concatenation. With asyncLogTiming
    // policy 1, the CPU maximum and error count are live values; otherwise they print as literal 0
    // with cpu_clock=unsupported. wall_clock stays CLOCK_MONOTONIC either way.
    fun describeRtGuard(): String =
        "HEV_RT_GUARD" +
            " offenders=$rtOffenderCount" +
            " async_enqueued=$asyncLogEnqueued" +
            " async_drained=$asyncLogDrained" +
            " async_dropped=$asyncLogDropped" +
            " async_high_water=$asyncLogHighWater" +
            " enqueue_max_us=$asyncLogEnqueueMaxUs" +
            if (asyncLogTiming.policyVersion == 1L) {
                " enqueue_timing_supported=1" +
                    " enqueue_timing_policy_version=${asyncLogTiming.policyVersion}" +
                    " enqueue_cpu_max_us=${asyncLogTiming.enqueueCpuMaxUs}" +
                    " enqueue_timing_errors=${asyncLogTiming.timingErrors}" +
                    " wall_clock=CLOCK_MONOTONIC" +
                    " cpu_clock=CLOCK_THREAD_CPUTIME_ID"
            } else {
                " enqueue_timing_supported=0" +
                    " enqueue_timing_policy_version=${asyncLogTiming.policyVersion}" +
                    " enqueue_cpu_max_us=0" +
                    " enqueue_timing_errors=0" +
                    " wall_clock=CLOCK_MONOTONIC" +
                    " cpu_clock=unsupported"
            }

    // Prints the last offender and the largest one, turning class and phase codes into text
    // through ConfigStore.classLabel and phaseLabel. rtMaxSubjectId, rtMaxSwitch and rtMaxMonoUs
    // are not printed here.
    fun describeRtOffender(): String =
        "HEV_RT_OFFENDER" +
            " seq=$rtOffenderSeq" +
            " class=${ConfigStore.classLabel(rtLastClass)}" +
            " phase=${ConfigStore.phaseLabel(rtLastPhase)}" +
            " subject_id=$rtLastSubjectId" +
            " slice_us=$rtLastSliceUs" +
            " switch=$rtLastSwitch" +
            " mono_us=$rtLastMonoUs" +
            " max_class=${ConfigStore.classLabel(rtMaxClass)}" +
            " max_phase=${ConfigStore.phaseLabel(rtMaxPhase)}" +
            " max_slice_us=$rtMaxSliceUs"

    // Turns the clock and accounting codes into names and keeps unknown codes visible, so clock
    // kind 5 prints clock=unknown_5. enabled uses isSchedRuntimeActive, so clock=monotonic (kind
    // 1) still reports enabled=0.
    fun describeSchedRuntimeConfig(): String =
        "HEV_SCHED_RUNTIME_CONFIG" +
            " enabled=${if (isSchedRuntimeActive()) 1 else 0}" +
            " clock=${when (schedulerRuntimeClockKind) {
                0L -> "none"
                1L -> "monotonic"
                2L -> "monotonic_coarse"
                else -> "unknown_${schedulerRuntimeClockKind}"
            }}" +
            " accounting=${when (schedulerRuntimeAccountingKind) {
                0L -> "none"
                1L -> "wall"
                else -> "unknown_${schedulerRuntimeAccountingKind}"
            }}" +
            " policy_version=$schedulerRuntimePolicyVersion"

    // Support depends on policy version 1 alone. deltaSince applies this test to the previous
    // snapshot, and describeCtlPriState prints unsupported when it fails.
    fun isCtlPriSupported(): Boolean =
        ctlPri.policyVersion == 1L

    /** Supported, enabled flag set and state 3 (enabled). */
    fun isCtlPriEnabled(): Boolean =
        isCtlPriSupported() &&
            ctlPri.enabled == 1L &&
            ctlPri.state == 3L

    // Labels the state only when the group is supported, so an unsupported snapshot prints
    // unsupported rather than its raw state code.
    fun describeCtlPriState(): String =
        if (!isCtlPriSupported()) {
            "unsupported"
        } else {
            // Codes 0 to 3 have names; anything else prints unknown_ followed by the number, so
            // state 7 gives unknown_7. Only state 3 satisfies isCtlPriEnabled.
            when (ctlPri.state) {
                0L -> "unresolved"
                1L -> "property_off"
                2L -> "batch_too_small"
                3L -> "enabled"
                else -> "unknown_${ctlPri.state}"
            }
        }

    // The property name, default and poll interval are literal text; reserve and the batch limits
    // come from ctlPri. ctlpri is 1 only when isCtlPriEnabled holds, so a supported group in state
    // 2 prints ctlpri=0 and ctlpri_state=batch_too_small.
    fun describeCtlPriConfig(): String =
        "HEV_UDP_CTLPRI_CONFIG" +
            " ctlpri=${if (isCtlPriEnabled()) 1 else 0}" +
            " ctlpri_state=${describeCtlPriState()}" +
            " ctlpri_policy=${ctlPri.policyVersion}" +
            " ctlpri_property=debug.vpnr.ctlpri" +
            " ctlpri_default=0" +
            " ctl_reserve=${ctlPri.reserve}" +
            " ctl_min_batch=${ctlPri.minBatch}" +
            " ctl_max_batch=${ctlPri.maxBatch}" +
            " ctl_poll_interval_ms=1000" +
            " source=native_stats"

    // Combines this snapshot's cumulative ctlPri totals with the per-interval delta and the
    // caller's cadenceMs. The d_ values come entirely from the delta argument, which this method
    // neither recomputes nor checks. legacy_pending_frames_max is the duplex field, not a ctlPri
    // value.
    fun describeCtlPriSummary(delta: CtlPriDelta, cadenceMs: Long): String =
        "HEV_UDP_CTLPRI_SUMMARY" +
            " policy=${ctlPri.policyVersion}" +
            " enabled=${if (isCtlPriEnabled()) 1 else 0}" +
            " state=${describeCtlPriState()}" +
            " reserve=${ctlPri.reserve}" +
            " max_batch=${ctlPri.maxBatch}" +
            " ctl_admitted=${ctlPri.ctlAdmitted}" +
            " ctl_dropped=${ctlPri.ctlDropped}" +
            " ctl_sent=${ctlPri.ctlSent}" +
            " ctl_wait_max_us=${ctlPri.ctlWaitMaxUs}" +
            " media_dropped=${ctlPri.mediaDropped}" +
            " ctl_depth_cur=${ctlPri.ctlDepthCur}" +
            " ctl_depth_max=${ctlPri.ctlDepthMax}" +
            " ctl_session_depth_max=${ctlPri.ctlSessionDepthMax}" +
            " sched_op_control=${ctlPri.schedOpControl}" +
            " sched_op_media=${ctlPri.schedOpMedia}" +
            " owner_violations=${ctlPri.ownerViolations}" +
            " min_batch=${ctlPri.minBatch}" +
            " source=native_stats" +
            " cadence=poll" +
            " interval_ms=$cadenceMs" +
            " d_ctl_admitted=${delta.ctlAdmitted}" +
            " d_ctl_dropped=${delta.ctlDropped}" +
            " d_ctl_sent=${delta.ctlSent}" +
            " d_media_dropped=${delta.mediaDropped}" +
            " d_sched_op_control=${delta.schedOpControl}" +
            " d_sched_op_media=${delta.schedOpMedia}" +
            " legacy_pending_frames_max=$udpDuplexPendingFramesMax" +
            " scope=media_list_only"

    // Gives per-interval ctlPri deltas, each clamped at 0 so a restarted native counter never
    // yields a negative count. Example: previous ctlSent 40 and current 55 give 15; current 10
    // after a restart gives -30, which is clamped to 0.
    fun deltaSince(previous: HevStatsSnapshot?): CtlPriDelta {
        // A null previous snapshot, or one whose ctlPri policy is not 1, yields all-zero deltas.
        // Only the previous snapshot is tested, so this snapshot does not itself have to be
        // supported.
        val prior = previous?.takeIf(HevStatsSnapshot::isCtlPriSupported)
            ?: return CtlPriDelta(0, 0, 0, 0, 0, 0)
        // Each of the six fields is subtracted and clamped on its own. ctlWaitMaxUs, the depth
        // fields and ownerViolations are left out of the delta.
        return CtlPriDelta(
            ctlAdmitted = (ctlPri.ctlAdmitted - prior.ctlPri.ctlAdmitted).coerceAtLeast(0),
            ctlDropped = (ctlPri.ctlDropped - prior.ctlPri.ctlDropped).coerceAtLeast(0),
            ctlSent = (ctlPri.ctlSent - prior.ctlPri.ctlSent).coerceAtLeast(0),
            mediaDropped = (ctlPri.mediaDropped - prior.ctlPri.mediaDropped).coerceAtLeast(0),
            schedOpControl = (ctlPri.schedOpControl - prior.ctlPri.schedOpControl).coerceAtLeast(0),
            schedOpMedia = (ctlPri.schedOpMedia - prior.ctlPri.schedOpMedia).coerceAtLeast(0),
        )
    }

    // Lists every constructor property in declaration order, and the nested groups print through
    // their own toString. The result is one long line covering the whole snapshot, unlike the
    // tagged describe lines, each of which covers one part.
    override fun toString(): String =
        "HevStatsSnapshot(txPackets=$txPackets, txBytes=$txBytes, rxPackets=$rxPackets, rxBytes=$rxBytes, " +
            "udpTunWouldBlock=$udpTunWouldBlock, udpTunRetryOk=$udpTunRetryOk, " +
            "udpTunDropContinue=$udpTunDropContinue, udpTunFatal=$udpTunFatal, udpTunMaxAttempts=$udpTunMaxAttempts, " +
            "udpDuplexPolicyVersion=$udpDuplexPolicyVersion, " +
            "udpDuplexSendCalls=$udpDuplexSendCalls, udpDuplexSentPackets=$udpDuplexSentPackets, " +
            "udpDuplexWouldBlock=$udpDuplexWouldBlock, udpDuplexPartial=$udpDuplexPartial, " +
            "udpDuplexZero=$udpDuplexZero, " +
            "udpDuplexProbeAfterBackpressure=$udpDuplexProbeAfterBackpressure, " +
            "udpDuplexProbeDelayMaxUs=$udpDuplexProbeDelayMaxUs, " +
            "udpDuplexRxWithPending=$udpDuplexRxWithPending, " +
            "udpDuplexPendingFramesMax=$udpDuplexPendingFramesMax, udpDuplexFatal=$udpDuplexFatal, " +
            "schedulerFairPolicyVersion=$schedulerFairPolicyVersion, " +
            "udpDlBatchPackets=$udpDlBatchPackets, udpDlMaxBatches=$udpDlMaxBatches, " +
            "udpDlMaxVisitUs=$udpDlMaxVisitUs, tunMaxVisitPackets=$tunMaxVisitPackets, " +
            "tunMaxVisitUs=$tunMaxVisitUs, " +
            "tunReads=$tunReads, tunForcedYields=$tunForcedYields, " +
            "tunPacketsPerVisitMax=$tunPacketsPerVisitMax, tunRunMaxUs=$tunRunMaxUs, " +
            "tunYieldResumeMaxUs=$tunYieldResumeMaxUs, " +
            "tunWaitioResumeMaxUs=$tunWaitioResumeMaxUs, " +
            "tunMutexWaitMaxUs=$tunMutexWaitMaxUs, tunInputMaxUs=$tunInputMaxUs, " +
            "udpDlBatches=$udpDlBatches, udpDlPackets=$udpDlPackets, " +
            "udpDlForcedYields=$udpDlForcedYields, " +
            "udpDlPacketsPerVisitMax=$udpDlPacketsPerVisitMax, " +
            "udpDlFullBatchStreakMax=$udpDlFullBatchStreakMax, udpDlVisitMaxUs=$udpDlVisitMaxUs, " +
            "udpYieldResumeMaxUs=$udpYieldResumeMaxUs, " +
            "udpWaitioResumeMaxUs=$udpWaitioResumeMaxUs, " +
            "udpMutexWaitMaxUs=$udpMutexWaitMaxUs, udpInjectMaxUs=$udpInjectMaxUs, " +
            "timerLateMaxUs=$timerLateMaxUs, " +
            "schedulerRuntimePolicyVersion=$schedulerRuntimePolicyVersion, " +
            "schedulerRuntimeClockKind=$schedulerRuntimeClockKind, " +
            "schedulerRuntimeAccountingKind=$schedulerRuntimeAccountingKind, " +
            "schedulerRuntimeSwitches=$schedulerRuntimeSwitches, " +
            "schedulerRuntimeSliceMaxUs=$schedulerRuntimeSliceMaxUs, " +
            "rtGuardPolicyVersion=$rtGuardPolicyVersion, rtGuardThresholdUs=$rtGuardThresholdUs, " +
            "rtOffenderCount=$rtOffenderCount, rtOffenderSeq=$rtOffenderSeq, " +
            "rtLastClass=$rtLastClass, rtLastPhase=$rtLastPhase, rtLastSubjectId=$rtLastSubjectId, " +
            "rtLastSliceUs=$rtLastSliceUs, rtLastSwitch=$rtLastSwitch, rtLastMonoUs=$rtLastMonoUs, " +
            "rtMaxClass=$rtMaxClass, rtMaxPhase=$rtMaxPhase, rtMaxSubjectId=$rtMaxSubjectId, " +
            "rtMaxSliceUs=$rtMaxSliceUs, rtMaxSwitch=$rtMaxSwitch, rtMaxMonoUs=$rtMaxMonoUs, " +
            "asyncLogPolicyVersion=$asyncLogPolicyVersion, asyncLogEnqueued=$asyncLogEnqueued, " +
            "asyncLogDrained=$asyncLogDrained, asyncLogDropped=$asyncLogDropped, " +
            "asyncLogHighWater=$asyncLogHighWater, asyncLogEnqueueMaxUs=$asyncLogEnqueueMaxUs, " +
            "udpPeekPolicyVersion=$udpPeekPolicyVersion, udpPeekChecks=$udpPeekChecks, " +
            "udpPeekReady=$udpPeekReady, udpPeekPromoted=$udpPeekPromoted, " +
            "udpPeekEmpty=$udpPeekEmpty, udpPeekErrors=$udpPeekErrors, " +
            "udpWakeRescuePolicyVersion=$udpWakeRescuePolicyVersion, udpWakeTunEvents=$udpWakeTunEvents, " +
            "udpWakePollinEvents=$udpWakePollinEvents, udpWakeWaitingWoken=$udpWakeWaitingWoken, " +
            "udpWakeRunningSeen=$udpWakeRunningSeen, udpWakeArmed=$udpWakeArmed, " +
            "udpWakePromotedTun=$udpWakePromotedTun, udpWakePromotedPollin=$udpWakePromotedPollin, " +
            "udpWakeDuplicate=$udpWakeDuplicate, udpWakeAlreadyFront=$udpWakeAlreadyFront, " +
            "udpWakeCurrentSkip=$udpWakeCurrentSkip, udpWakePolloutIgnored=$udpWakePolloutIgnored, " +
            "udpWakeRescueToRunMaxUs=$udpWakeRescueToRunMaxUs, " +
            "udpPoolDropPackets=$udpPoolDropPackets, udpPoolDropBytes=$udpPoolDropBytes, " +
            "udpWakeErrors=$udpWakeErrors, " +
            "tunWakeRescuePolicyVersion=$tunWakeRescuePolicyVersion, tunWakeEventCapacity=$tunWakeEventCapacity, " +
            "tunWakePollinEvents=$tunWakePollinEvents, tunWakeRunningSeen=$tunWakeRunningSeen, " +
            "tunWakeArmed=$tunWakeArmed, tunWakePromoted=$tunWakePromoted, " +
            "tunWakeDuplicate=$tunWakeDuplicate, tunWakeAlreadyFront=$tunWakeAlreadyFront, " +
            "tunWakeCurrentSkip=$tunWakeCurrentSkip, tunWakeRuns=$tunWakeRuns, " +
            "tunWakeErrors=$tunWakeErrors, tunWakeRescueToRunMaxUs=$tunWakeRescueToRunMaxUs, " +
            "tunWakeEventDropped=$tunWakeEventDropped, " +
            "rescueOrderPolicyVersion=$rescueOrderPolicyVersion, " +
            "rescueOrderEventCapacity=$rescueOrderEventCapacity, rescueOrderArmed=$rescueOrderArmed, " +
            "rescueOrderInserted=$rescueOrderInserted, rescueOrderRuns=$rescueOrderRuns, " +
            "rescueOrderOldestRuns=$rescueOrderOldestRuns, " +
            "rescueOrderFifoViolations=$rescueOrderFifoViolations, " +
            "rescueOrderOvertakePrevented=$rescueOrderOvertakePrevented, " +
            "rescueOrderMaxPendingEqual=$rescueOrderMaxPendingEqual, " +
            "rescueOrderMaxToRunUs=$rescueOrderMaxToRunUs, " +
            "rescueOrderEventDropped=$rescueOrderEventDropped, " +
            "rescueOrderErrors=$rescueOrderErrors, reactorGuard=$reactorGuard, h339=$h339, " +
            "h340=$h340, asyncLogTiming=$asyncLogTiming, ctlPri=$ctlPri)"
}
