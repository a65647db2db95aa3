/*
 * Holds standalone helpers for a periodic wake job, tile refresh, update decisions,
 * reconnect-state writes and formatted log lines. updatePolicyLine calls decideUpdate, and
 * resetIfCurrent writes through commitOrRollback. The rest stand alone.
 */
package app.vpn

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import com.soltanex.VpnTileService
import com.soltanex.WakeJobService

object VpnWakeHelper {

    fun scheduleWakeJob(context: Context) {
        try {
            val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val component = ComponentName(context, WakeJobService::class.java)
            // Job id 7301 is shared with cancelWakeJob. Scheduling again with the same id replaces
            // the pending job, which runs every 15 minutes on any network.
            val info = JobInfo.Builder(7301, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build()
            // schedule returns RESULT_SUCCESS or RESULT_FAILURE as an int, and the result is only
            // logged.
            val result = js.schedule(info)
            DebugLogger.logInfo("WakeJobService scheduled: result=$result")
        } catch (e: Exception) {
            DebugLogger.logError("WakeJobService schedule failed: " + "${e.message}")
        }
    }

    fun cancelWakeJob(context: Context) {
        try {
            val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Any error from cancelling is swallowed, as it is for the tile request below.
            js.cancel(7301)
            DebugLogger.logInfo("WakeJobService cancelled")
        } catch (_: Exception) {
        }
    }

    fun requestTileListening(context: Context) {
        try {
            val cn = ComponentName(context, VpnTileService::class.java)
            TileService.requestListeningState(context, cn)
        } catch (_: Exception) {
        }
    }

    // 391 is the installed version code.
    fun decideUpdate(available: Int, minVersion: Int): VpnDecision {
        // Worked example: available=392 with minVersion=392 gives newer and forced. With
        // minVersion=391 it is newer but not forced. available=391 gives neither.
        val newer = available > 391
        return VpnDecision(newer, newer && minVersion > 391)
    }

    fun resetIfCurrent(store: ConfigStore, state: ReconnectState): Boolean {
        // A stored state that differs from state returns true without writing. A matching one is
        // replaced by ReconnectState.withDispatchPid(state, 0).
        if (store.current() != state) return true
        return commitOrRollback(store, ReconnectState.withDispatchPid(state, 0))
    }

    // Writes the state; if that fails, the previously stored state is written back.
    fun commitOrRollback(store: ConfigStore, state: ReconnectState): Boolean {
        // previous is read before the write. If write returns false or throws, previous is written
        // back, any failure of that rollback is ignored, and false is returned.
        val previous = store.current()
        if (runCatching { store.write(state) }.getOrDefault(false)) return true
        runCatching { store.write(previous) }
        return false
    }

    /**
     * A null key prints as "none".
     */
    fun waitingPhysicalEnterLine(
        episode: Long,
        generation: Long,
        verdict: Verdict,
        key: String?,
        physical: String,
    ): String =
        "WAITING_PHYSICAL_ENTER episode=$episode generation=$generation verdict=${verdict.label} " +
            "key=${key ?: "none"} physical=$physical"

    /**
     * This line uses the WAITING_PHYSICAL_STILL tag with action=hold, and wantsOn prints as 1 or
     * 0.
     */
    fun waitingPhysicalHoldLine(request: PhysicalRequest, episode: Long, wantsOn: Boolean): String =
        "WAITING_PHYSICAL_STILL episode=$episode request=${request.id} action=hold wants_on=${if (wantsOn) 1 else 0}"

    /**
     * forced prints 1 only when decideUpdate finds available above 391 and minVersion above 391.
     */
    fun updatePolicyLine(available: Int, minVersion: Int, source: String): String =
        "UPDATE_POLICY source=$source installed=391 available=$available min_version=$minVersion forced=" +
            (if (decideUpdate(available, minVersion).forced) 1 else 0)

    fun updateStagedLine(version: Int, source: String, forced: Boolean): String =
        "UPDATE_STATE state=staged version=$version forced=${if (forced) 1 else 0} source=$source"

    fun waitingPhysicalStillLine(
        episode: Long,
        generation: Long,
        verdict: Verdict,
        waitedMs: Long,
        physical: String,
        source: String,
    ): String =
        "WAITING_PHYSICAL_STILL episode=$episode generation=$generation verdict=${verdict.label} " +
            "waited_ms=$waitedMs physical=$physical source=$source"

    /**
     * Offset and length are written as decimal strings, since every value in the map is text.
     */
    fun submarineEncEnv(apkPath: String, offset: Long, length: Long): Map<String, String> =
        mapOf(
            "VPNR_SUBMARINE_ENC_APK" to apkPath,
            "VPNR_SUBMARINE_ENC_OFFSET" to offset.toString(),
            "VPNR_SUBMARINE_ENC_LENGTH" to length.toString(),
        )
}
