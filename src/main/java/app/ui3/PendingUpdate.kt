package app.ui3

import android.content.Context
import app.vpn.AppPrefs
import java.io.File

/**
 * Holds an update's version number, changelog text and the path to its APK.
 */
data class PendingUpdate(
    val version: Int,
    val changelog: String,
    val apkPath: String,
    val forced: Boolean,
)

/** The staged update (pending_update_* prefs), or null when none is newer than 391 or its APK is gone. */
fun loadPendingUpdate(context: Context): PendingUpdate? {
    AppPrefs.ensureInitialized(context)
    val path = AppPrefs.pendingUpdateApkPath
    if (AppPrefs.pendingUpdateVersion <= 391 || path.isEmpty() || !File(path).isFile) return null
    return PendingUpdate(
        AppPrefs.pendingUpdateVersion, AppPrefs.prefs.getString("pending_update_changelog", "").orEmpty(), path,
        AppPrefs.isPendingUpdateForced,
    )
}
