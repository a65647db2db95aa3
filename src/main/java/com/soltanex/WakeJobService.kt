package com.soltanex

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import app.vpn.AppPrefs
import app.vpn.DebugLogger

/**
 * The periodic wake job (id 7301, VpnWakeHelper.scheduleWakeJob): brings the VPN back when the user
 * wants it on (pref vpn_user_wants_on) and it is down, and refreshes the tile.
 */
class WakeJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        AppPrefs.ensureInitialized(this)
        // Without the VPN permission (prepare gives an Intent) only an activity could ask for it.
        val restart = AppPrefs.vpnUserWantsOn && !MyVpnService.isRunning && VpnService.prepare(this) == null
        DebugLogger.logInfo("WakeJobService: running=${MyVpnService.isRunning} restart=$restart")
        if (restart) {
            ContextCompat.startForegroundService(this, Intent(this, MyVpnService::class.java).setAction(MyVpnService.ACTION_QUICK_CONNECT))
        }
        VpnTileService.updateTile(this)
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false
}
