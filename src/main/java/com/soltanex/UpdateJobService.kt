package com.soltanex

import android.app.job.JobParameters
import android.app.job.JobService
import app.ui3.loadPendingUpdate
import app.vpn.AppLog
import app.vpn.AppPrefs
import app.vpn.ProtocolUtils
import app.vpn.UpdateChecker
import app.vpn.UpdateSurface
import app.vpn.VpnServiceHelper

/**
 * The periodic update job (id 7302, ProtocolUtils.scheduleUpdateJob), when the user left the
 * automatic check on (pref auto_update_check): checks, downloads and stages a newer version off
 * the main thread, posts the "update ready" notification unless the user snoozed it, and tries
 * the silent background install, which BackgroundInstallCheck admits only when nothing is in use.
 */
class UpdateJobService : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        AppPrefs.ensureInitialized(this)
        if (!AppPrefs.isAutoUpdateCheck) return false
        Thread({
            try {
                val release = UpdateChecker.check(applicationContext, "job") ?: return@Thread
                val file = UpdateChecker.downloadUpdate(applicationContext, release) ?: return@Thread
                UpdateChecker.stage(release, file, "job")
                val update = loadPendingUpdate(this) ?: return@Thread
                if (UpdateSurface.of(update) == UpdateSurface.DIALOG) {
                    VpnServiceHelper.showUpdateReadyNotification(this, update.changelog, update.apkPath, update.forced)
                }
                try {
                    ProtocolUtils.installApk(this, file, release.version, "background")
                } catch (e: Exception) {
                    AppLog.info("UPDATE_INSTALL_RESULT status=not_committed version=${release.version} installed=391 origin=background")
                }
            } finally {
                jobFinished(params, false)
            }
        }, "UpdateJob").start()
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true
}
