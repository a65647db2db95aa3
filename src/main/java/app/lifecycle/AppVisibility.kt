package app.lifecycle

import android.app.ActivityManager

/** Whether the user can see one of the app's windows, read from this process's importance. */
object AppVisibility {
    val isVisible: Boolean
        get() {
            val info = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(info)
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        }
}
