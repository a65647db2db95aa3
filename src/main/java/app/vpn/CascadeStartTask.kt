package app.vpn

import app.tasks.ErrorMapper
import com.soltanex.MainActivity

/**
 * Runs the download job; a failure goes to ErrorMapper 28, and the activity's launch coroutine
 * runs afterwards either way.
 */
suspend fun CascadeStartTask(activity: MainActivity, generation: Int, link: String, update: Boolean) {
    try {
        activity.updateDownloadJob(generation, link, update)
    } catch (e: Exception) {
        ErrorMapper(28).invoke(e)
    } finally {
        activity.ActivityLaunchCoroutine()
    }
}
