package app.vpn

import com.soltanex.MainActivity

// The steps of MainActionTask (src/main/java/app/vpn/MainActionTask.kt) that name MainActivity members no file in the
// build defines: refreshSuspended and refreshStatus() (1, 3), timeoutWatcher and handleTimeout (7), refreshState() (13).
// Nothing in the build posts these steps.
internal fun MainActionTask.runWaiting() {
    when (step) {
        1 -> {
            // Refreshes only while connected or connecting, and not when refresh is suspended
            // or the activity is closing.
            if ((activity.isConnected || activity.isConnecting) && !activity.refreshSuspended && !activity.isClosing) {
                activity.refreshStatus()
            }
        }
        3 -> {
            if ((activity.isConnected || activity.isConnecting) && !activity.refreshSuspended && !activity.isClosing) {
                activity.refreshStatus()
            }
        }
        7 -> {
            // The watcher is read now, so handleTimeout gets the one current at scheduling,
            // not the one current 30 s later.
            val timeoutWatcher = activity.timeoutWatcher
            activity.uiHandler.postDelayed({ activity.handleTimeout(timeoutWatcher) }, 30000L)
        }
        13 -> activity.refreshState()
    }
}
