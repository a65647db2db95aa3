package app.vpn

import androidx.lifecycle.lifecycleScope
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity's update check (UpdateCheckRunner runs it on its own thread). [force] is the user's
 * "check for updates": it runs even with auto_update_check off, a failed check shows a toast, and
 * the update found is offered even while snoozed. A newer version is downloaded (CascadeStartTask,
 * request code 1 for the user's check, else 0) unless a download already runs (updateDownloading).
 */
class UpdateCheckJob(val activity: MainActivity, val force: Boolean) : () -> Any? {
    override fun invoke(): Any? {
        if (!force && !AppPrefs.isAutoUpdateCheck) {
            AppLog.info("UPDATE_STATE state=check_skipped reason=auto_update_check_off")
            activity.runOnUiThread { activity.closeActivity() }
            return Unit
        }
        val source = if (force) "manual" else "activity"
        val release = UpdateChecker.check(activity.applicationContext, source)
        activity.runOnUiThread {
            if (release == null) {
                if (force && AppPrefs.updateState == "check_failed") activity.launchUi(ShowUpdateFailedToast(activity, null))
                activity.closeActivity()
            } else if (activity.updateDownloading) {
                AppLog.info("UPDATE_DOWNLOAD_STATE busy=1 skipped=1")
                activity.closeActivity()
            } else {
                activity.latestRelease = release
                activity.apkBaseUrl = release.apkUrl.substringBeforeLast('/')
                activity.updateDownloading = true
                AppLog.info("UPDATE_DOWNLOAD_STATE busy=1")
                activity.lifecycleScope.launch(Dispatchers.IO) { CascadeStartTask(activity, if (force) 1 else 0, source, true) }
            }
        }
        return Unit
    }
}
