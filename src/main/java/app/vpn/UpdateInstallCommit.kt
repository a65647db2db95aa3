/*
 * Writes a downloaded APK into a PackageInstaller session and commits it. The install result is
 * delivered by broadcast to UpdateInstallReceiver. Before the commit, restore state is saved and
 * then the background admission gate runs; if either fails, the commit is aborted with
 * InstallStateException. After any failure, recovery is cleared unless the session should be
 * rebound, and the admission marker, if one was produced, is logged last.
 */
package app.vpn

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import com.soltanex.UpdateInstallReceiver
import java.io.File
import kotlin.jvm.internal.Ref

internal class UpdateInstallCommit(
    val apkFile: File,
    val context: Context,
    val origin: String,
    val version: Int,
    val sessionId: Int,
    val session: PackageInstaller.Session,
) : () -> Unit {
    override fun invoke() {
        // The copy is flushed with fsync before the stream closes, so the session holds the whole
        // file when it is committed.
        apkFile.inputStream().use { input ->
            session.openWrite("vpnr_update.apk", 0, apkFile.length()).use { out ->
                input.copyTo(out, bufferSize = 64 * 1024)
                session.fsync(out)
            }
        }
        val receiverIntent = Intent(context, UpdateInstallReceiver::class.java).apply {
            action = "com.soltanex.UPDATE_INSTALL_STATUS"
            // The per-session data URI keeps intents for different sessions distinct, since extras
            // are ignored when PendingIntents are matched.
            data = Uri.parse("vpnr-update-session:$sessionId")
            putExtra("com.soltanex.extra.UPDATE_INSTALL_VERSION", version)
            putExtra("com.soltanex.extra.UPDATE_INSTALL_APK_PATH", apkFile.absolutePath)
            putExtra("com.soltanex.extra.UPDATE_INSTALL_ORIGIN", origin)
            putExtra("com.soltanex.extra.UPDATE_INSTALL_SESSION_ID", sessionId)
        }
        // From API 31 a PendingIntent must declare its mutability; mutable lets the installer add
        // its status extras.
        val commitFlags = if (Build.VERSION.SDK_INT >= 31) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else PendingIntent.FLAG_UPDATE_CURRENT
        val commitSender = PendingIntent.getBroadcast(
            context,
            if (origin == "background") 7003 else 7002,
            receiverIntent,
            commitFlags
        ).intentSender
        AppLog.info("UPDATE_INSTALL_COMMIT version=$version session=$sessionId bytes=${apkFile.length()} origin=$origin")
        val admissionRef = Ref.ObjectRef<BackgroundAdmission?>()
        val saveRestoreState = SaveUpdateRestoreState(sessionId, version)
        val recovery = InstallResultCallback(sessionId, 1)
        val installCheck = BackgroundInstallCheck(origin, context, version, admissionRef)
        // Records the restore state, checks background admission, then commits the session.
        try {
            if (!saveRestoreState()) {
                runCatching {
                    recovery("arm")
                }
                throw InstallStateException(null)
            }
            if (!installCheck()) {
                throw InstallStateException(null)
            }
            session.commit(commitSender)
        } catch (error: Exception) {
            // A shouldRebind call that throws counts as false, so recovery is cleared.
            if (!runCatching { AppPrefs.shouldRebind(sessionId) }.getOrDefault(false)) runCatching {
                recovery("clear")
            }
            throw InstallStateException(error)
        } finally {
            runCatching {
                admissionRef.element?.let { admission ->
                    AppLog.info(admission.marker)
                }
            }
        }
    }
}
