/*
 * Reads and updates the shared state kept on MyVpnService. It hands out auto-start request ids,
 * files each request in a shared ledger while holding the ledger's lock, and logs refusals. An id
 * from nextAutoStartRequestId is the key that recordAutoStartRequest and refuseAutoStart use in
 * that ledger. The read-only properties report ownership, progress, tunnel and runtime identity.
 * They use the live service instance when one exists and otherwise build values from global
 * counters, and most of them turn any exception into a fixed default.
 */
package app.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import com.soltanex.MainActivity
import com.soltanex.MyVpnService

object VpnServiceHelper {
    /**
     * The increment is atomic, so concurrent callers each get a distinct id, one above the
     * previously returned value.
     */
    fun nextAutoStartRequestId(): Long {
        return MyVpnService.autoStartLedger.nextId.incrementAndGet()
    }

    fun recordAutoStartRequest(requestId: Long, source: String, explicit: Boolean) {
        val ledger = MyVpnService.autoStartLedger
        // The explicit flag wins over the source: an explicit request is EXPLICIT even when its
        // source is listed in passiveSources, and a non-explicit request from an unlisted source
        // counts as RECOVERY.
        val kind = if (explicit) {
            AutoStartKind.EXPLICIT
        } else if (AutoStartKind.passiveSources.contains(source)) {
            AutoStartKind.PASSIVE
        } else {
            AutoStartKind.RECOVERY
        }
        val request = AutoStartRequest(requestId, source, kind, explicit)
        // Insert and trim run under one lock, so a thread that also locks the ledger never sees
        // more than 64 entries. Example: the 65th distinct id brings the size to 65, and one pass
        // removes a key. Reusing an id replaces its entry without growing the map.
        synchronized(ledger) {
            ledger.entries[requestId] = AutoStartEntry(request, "routed")
            // Keep at most 64 entries, evicting the oldest first
            while (ledger.entries.size > 64) {
                // If the key view yields nothing, the loop stops instead of spinning.
                val oldest = ledger.entries.keys.firstOrNull() ?: break
                ledger.entries.remove(oldest)
            }
        }
    }

    fun refuseAutoStart(requestId: Long, reason: String) {
        // The ledger entry becomes TERMINAL with the reason before anything is logged.
        MyVpnService.autoStartLedger.updateEntry(requestId, LegState.TERMINAL, reason, null)
        val logger = DebugLogger
        val sb = StringBuilder()
        sb.append("AUTO_START_DECISION requestId=")
        sb.append(requestId)
        // The logged line fills episode and generation with -1 and phase with unknown, and always
        // reports source activity and kind explicit, whatever was recorded for this id.
        sb.append(" episode=-1 runtimeGeneration=-1 phase=unknown action=refuse reason=")
        sb.append(reason)
        sb.append(" source=activity kind=explicit")
        logger.logInfo(sb.toString())
    }

    val isServicePreparing: Boolean
        get() {
            // Claim and state are read by two separate calls, so they may come from different
            // moments. The result is true only for a live claim owned by SERVICE while progress is
            // PREPARING, STARTING, VERIFYING or SWITCHING; any other state, or another owner,
            // gives false.
            val claim = MyVpnService.attemptOwnership.current()
            val state = MyVpnService.progressState.current()
            return claim.live && claim.owner === AdmissionSource.SERVICE &&
                    (state === VpnState.PREPARING || state === VpnState.STARTING ||
                            state === VpnState.VERIFYING || state === VpnState.SWITCHING)
        }

    val runtimeIdentity: String
        get() = try {
            // A running service supplies its own identity. Otherwise one is assembled from the
            // global generation counter, the episode count, phase Idle and the current owner's
            // kind, and any exception yields the -1, -1, unknown form.
            MyVpnService.serviceInstance?.runtimeIdentity() ?: ProtocolUtils.formatRuntimeId(
                MyVpnService.runtimeGenerationSequence.counter.get(),
                MyVpnService.cascadeEpisodes.count,
                LifecyclePhase.Idle,
                MyVpnService.attemptOwnership.current().owner.kind()
            )
        } catch (_: Exception) {
            ProtocolUtils.formatRuntimeId(-1, -1, LifecyclePhase.Idle, "unknown")
        }

    val runtimeGeneration: Long
        get() = try {
            // -1 covers three cases: no service, no runtime state, or an exception while reading
            // it.
            MyVpnService.serviceInstance?.runtimeState?.getGeneration() ?: -1L
        } catch (_: Exception) {
            -1L
        }

    val vpnMode: Boolean
        get() = MyVpnService.isVpnMode

    val progressState: VpnState
        get() = MyVpnService.progressState.current()

    val hasEstablishedTunnel: Boolean
        get() = try {
            // lifecycleInstance is tried first, and serviceInstance only when it holds nothing;
            // the result is true only if the chosen service reports a tunnel.
            val service = MyVpnService.lifecycleInstance.get() ?: MyVpnService.serviceInstance
            service != null && service.hasEstablishedTun()
        } catch (_: Exception) {
            false
        }

    val socksPort: Int
        get() = MyVpnService.socksSessions.state.port.takeIf { it in 1..65535 } ?: 10808

    val dataplaneSnapshot: String
        get() = try {
            val service = MyVpnService.lifecycleInstance.get() ?: MyVpnService.serviceInstance
            // Without a service, a report is built for this process with placeholder tunnel values
            // ("none", -1, -1) and phase Idle. An exception yields a fixed two-line report marked
            // snapshot_consistent=0.
            service?.passiveSnapshot() ?: DataplaneStateReporter().buildStateReport(
                TunnelIdentity(
                    android.os.Process.myPid(),
                    MyVpnService.runtimeGenerationSequence.counter.get(),
                    MyVpnService.cascadeEpisodes.count,
                    "none",
                    -1L,
                    -1
                ),
                SystemClock.elapsedRealtime(),
                "Idle",
                false,
                false,
                false,
                true,
                null
            )
        } catch (_: Exception) {
            "DATAPLANE_STATE snapshot_consistent=0 reason=unavailable\nCONFIG_EFFECTIVE engine=unknown\n"
        }

    fun updateSocksSession(generation: Long, port: Int, reuseUntilReady: Boolean): SocksSession {
        val ledger = MyVpnService.socksSessions
        val current = ledger.state
        // The old username and password survive only when reuse is requested and the current
        // session is valid; generation and port always take the new values. The ledger's state is
        // read back after update, so callers get what the ledger holds.
        val state = if (reuseUntilReady && current.isValid()) {
            SocksSession(generation, port, current.username, current.password)
        } else {
            SocksSession.create(port, generation)
        }
        ledger.update(state)
        return ledger.state
    }

    // showUpdateReadyNotification, cancelUpdateNotification and showAlertNotification are in the build: src/main/java/app/vpn/VpnServiceHelper.kt.

    fun setAudioCanaryDatapath(raw: VpnCommand) {
        // The parsed local config replaces the previous value unconditionally.
        MyVpnService.audioCanaryLocalDatapath = raw.parseLocalConfig()
    }

    fun setSubmarineDatapathFlags(config: VpnCommand) {
        // A command that is not a DualConfig, or one with no flags, resets the flags to DEFAULT.
        MyVpnService.submarineDatapathFlags = (config as? DualConfig)?.config?.flags ?: DatapathFlags.DEFAULT
    }

    fun cancelTurnStop(context: Context) {
        // The pending stop runnable is removed from its handler and then cleared, so a repeat call
        // finds null and does nothing.
        MyVpnService.turnStopRunnable?.let { MyVpnService.turnStopHandler.removeCallbacks(it) }
        MyVpnService.turnStopRunnable = null
    }
}
