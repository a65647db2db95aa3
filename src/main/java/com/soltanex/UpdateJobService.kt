package com.soltanex

import android.app.job.JobParameters
import android.app.job.JobService
import app.vpn.AppPrefs
import app.vpn.UpdateChecker

/**
 * The periodic update job (id 7302, ProtocolUtils.scheduleUpdateJob): runs the update check off
 * the main thread when the user left the automatic check on (pref auto_update_check).
 */
class UpdateJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        AppPrefs.ensureInitialized(this)
        if (!AppPrefs.isAutoUpdateCheck) return false
        Thread({
            try {
                UpdateChecker.check(applicationContext, "job")
            } finally {
                jobFinished(params, false)
            }
        }, "UpdateJob").start()
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true
}
