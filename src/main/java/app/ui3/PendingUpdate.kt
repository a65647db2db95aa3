package app.ui3

/**
 * Holds an update's version number, changelog text and the path to its APK.
 */
data class PendingUpdate(
    val version: Int,
    val changelog: String,
    val apkPath: String,
    val forced: Boolean,
)
