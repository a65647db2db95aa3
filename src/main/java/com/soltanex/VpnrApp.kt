package com.soltanex

import android.app.Application
import app.vpn.AppPrefs
import app.vpn.DebugLogger

/** Sets up the settings and the debug log before any component runs. */
class VpnrApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
        DebugLogger.init(cacheDir)
    }
}
