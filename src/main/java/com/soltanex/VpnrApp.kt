package com.soltanex

import android.app.Application
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import app.vpn.ProtocolUtils

/** Sets up the settings and the debug log before any component runs, and schedules the periodic update job. */
class VpnrApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
        DebugLogger.init(cacheDir)
        ProtocolUtils.scheduleUpdateJob(this)
    }
}
