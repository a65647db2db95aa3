package com.soltanex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import app.vpn.VpnWakeHelper

/** After boot, starts the VPN (QUICK_CONNECT) and the wake job when pref vpn_auto_start_on_boot is on. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        AppPrefs.ensureInitialized(context)
        // A revoked VPN permission can only be asked for again by an activity.
        val start = AppPrefs.isVpnAutoStartOnBoot && VpnService.prepare(context) == null
        DebugLogger.logInfo("AUTO_START_DECISION source=boot action=${if (start) "start" else "refuse"} " +
            "auto_start_on_boot=${AppPrefs.isVpnAutoStartOnBoot}")
        if (!start) return
        ContextCompat.startForegroundService(context, Intent(context, MyVpnService::class.java).setAction(MyVpnService.ACTION_QUICK_CONNECT))
        VpnWakeHelper.scheduleWakeJob(context)
    }
}
