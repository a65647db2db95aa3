/*
 * Holds the latest traffic-counter sample and probe result and renders them as two lines of
 * space-separated key=value pairs. recordSnapshot stores a counter sample only when the identity
 * read before and after sampling match, both counts are non-negative, and the sample is not older
 * than the stored one. buildStateReport checks whether each stored value is fresh for the current
 * identity and shows -1 or "stale"/"missing" when it is not. Both methods lock the instance, so a
 * report never sees a half-replaced sample.
 */
package app.vpn

internal class DataplaneStateReporter {
    /**
     * Read only by buildStateReport. While it is null the report shows probe=missing and -1 for
     * the probe's age, generation and episode.
     */
    private var probe: DataplaneProbeResult? = null
    /**
     * Replaced only through recordSnapshot's timestamp check, so its sampleElapsedMs never goes
     * backwards.
     */
    private var snapshot: DataplaneCounterSnapshot? = null

    @Synchronized
    fun recordSnapshot(
        identity: DataplaneIdentity,
        after: DataplaneIdentity,
        txBytes: Long,
        rxBytes: Long,
        sampleElapsedMs: Long,
    ) {
        // If the two identities differ, the dataplane changed while the counters were read, so the
        // pair could mix two sessions and is dropped.
        if (identity != after || txBytes < 0L || rxBytes < 0L) return
        val current = snapshot
        // With nothing stored, the -1 default lets any sample at -1 or later through. On a
        // timestamp tie the later call wins. For example, a stored 5000 and a new 4000 keeps 5000.
        if ((current?.sampleElapsedMs ?: -1L) <= sampleElapsedMs) {
            snapshot =
                DataplaneCounterSnapshot(
                    identity = identity,
                    sampleElapsedMs = sampleElapsedMs,
                    rxBytes = rxBytes,
                    txBytes = txBytes,
                )
        }
    }

    /**
     * Builds the DATAPLANE_STATE and CONFIG_EFFECTIVE report lines for the given identity.
     */
    @Synchronized
    fun buildStateReport(
        current: DataplaneIdentity,
        nowMs: Long,
        phase: String,
        tunUp: Boolean,
        upstreamReady: Boolean,
        hevRunning: Boolean,
        identityStable: Boolean,
        engineConfig: EngineConfig?,
    ): String {
        val currentProbe = probe
        val currentSnapshot = snapshot
        // An absent value gives -1. A sample timestamped after nowMs gives a negative age, and the
        // 0..30000 check below treats that as not fresh.
        val probeAgeMs =
            currentProbe?.let { nowMs - it.sampleElapsedMs } ?: -1L
        val snapshotAgeMs =
            currentSnapshot?.let { nowMs - it.sampleElapsedMs }
                ?: -1L
        // A probe counts only in phase "Running", for exactly the current identity, and at most 30
        // s old. For example, now 100000 and sample 75000 give age 25000, which is fresh.
        val probeIsFresh =
            identityStable &&
                phase == "Running" &&
                currentProbe?.identity == current &&
                probeAgeMs in
                    0L..30000L
        // Counters need hev running rather than the Running phase. Otherwise they follow the same
        // identity and 30 s rule as the probe.
        val snapshotIsFresh =
            identityStable &&
                hevRunning &&
                currentSnapshot?.identity == current &&
                snapshotAgeMs in
                    0L..30000L
        // The checks run in order. A failed but stale probe reports "stale", and "ok"/"failed"
        // appears only for a fresh probe.
        val probeValue = when {
            currentProbe == null -> "missing"
            !probeIsFresh -> "stale"
            currentProbe.ok -> "ok"
            else -> "failed"
        }
        // Both output lines end with this same context.
        val sourceContext =
            "source_pid=${current.pid} source_version=391 " +
                "source_commit=${ConfigStore.escapeLogValue("dcae16d5c5c71f5a7faaa4e3f6b10b093a52a699")}"
        return buildString {
            append("DATAPLANE_STATE ")
            append(sourceContext)
            append(" generation=").append(current.generation)
            append(" episode=").append(current.episodeId)
            append(" profile=").append(ConfigStore.escapeLogValue(current.profileName))
            append(" socks_generation=").append(current.socksGeneration)
            append(" socks_port=").append(current.socksPort)
            append(" phase=").append(ConfigStore.escapeLogValue(phase))
            append(" snapshot_consistent=").append(if (identityStable) 1 else 0)
            append(" tun=").append(if (tunUp) 1 else 0)
            append(" upstream=").append(if (upstreamReady) 1 else 0)
            append(" hev=").append(if (hevRunning) 1 else 0)
            // Counts fall back to -1 when not fresh. counter_age_ms still shows the raw age, so
            // the reason stays visible.
            append(" tx_bytes=").append(
                if (snapshotIsFresh) currentSnapshot!!.txBytes else -1L)
            append(" rx_bytes=").append(
                if (snapshotIsFresh) currentSnapshot!!.rxBytes else -1L)
            append(" counter_age_ms=").append(snapshotAgeMs)
            append(" probe=").append(probeValue)
            append(" probe_scope=socks_https tun_verified=unknown")
            append(" probe_age_ms=").append(probeAgeMs)
            append(" probe_fresh_ms=30000")
            append(" probe_generation=").append(currentProbe?.identity?.generation ?: -1L)
            append(" probe_episode=").append(currentProbe?.identity?.episodeId ?: -1L)
            append(" probe_site=").append(ConfigStore.escapeLogValue(currentProbe?.site ?: "none"))
            append('\n')
            // The engine description is used only when the identity is stable. A null config or
            // unstable identity gives the fixed placeholder.
            append(
                if (identityStable && engineConfig != null) {
                    engineConfig.describe()
                } else {
                    "CONFIG_EFFECTIVE engine=unknown"
                },
            )
            append(' ')
            append(sourceContext)
            append('\n')
        }
    }

    companion object {
        private val featureFlags = listOf(
            "VPNR_DL_RESUME",
            "VPNR_UDP_DOWNLINK_PIPE",
            "VPNR_UDP_STUN_PROTECT",
            "VPNR_UDP_STUN_PRIORITY",
            "VPNR_SOCKS_UDP_RAW_WRITE",
            "VPNR_SOCKS_UDP_LOCAL_DISPATCH",
            "VPNR_SOCKS_UDP_LOCAL_BATCH",
            "VPNR_SOCKS_UDP_LOCAL_AGG",
        )
    }
}
