/*
 * Resets the activity's download-busy state on the main thread when awaited.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.ActivityLaunchCoroutine() {
    withContext(Dispatchers.Main) {
        com.soltanex.resetDownloadBusy(this@ActivityLaunchCoroutine)
    }
}
