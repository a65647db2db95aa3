package app.vpn

import app.tasks.ErrorMapper
import com.soltanex.MainActivity

/**
 * Runs the download job through BindingStore with the activity's launch coroutine.
 */
suspend fun CascadeStartTask(activity: MainActivity, generation: Int, link: String, update: Boolean) {
    BindingStore.instance.execute(UpdateDownloadJob(activity, generation, link, update), ErrorMapper(28), ActivityLaunchCoroutine(activity))
}
