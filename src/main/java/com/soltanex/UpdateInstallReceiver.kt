package com.soltanex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Process
import androidx.core.content.ContextCompat
import app.vpn.AppLog
import app.vpn.AppPrefs
import app.vpn.ProtocolUtils

/**
 * Status of an update install session (UpdateInstallCommit's commit): logs UPDATE_INSTALL_RESULT,
 * opens the installer's confirmation when it needs the user, on a failure drops the session's VPN
 * restore state as a failed commit does, and on success restores the VPN when the state says so.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppPrefs.ensureInitialized(context)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val version = intent.getIntExtra("com.soltanex.extra.UPDATE_INSTALL_VERSION", 0)
        val session = intent.getIntExtra("com.soltanex.extra.UPDATE_INSTALL_SESSION_ID", 0)
        AppLog.info(ProtocolUtils.updateInstallResultLine(status, version, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)))
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            AppPrefs.shouldRebind(session)
        } else {
            // The new version receives its own install's success: it takes the restore state the
            // old one saved (SaveUpdateRestoreState) and brings the VPN back when it was on.
            AppPrefs.deriveNativeBinding(Process.myPid())
            if (AppPrefs.tryClaimNativeBinding(session, version)) {
                ContextCompat.startForegroundService(context, Intent(context, MyVpnService::class.java).setAction(MyVpnService.ACTION_QUICK_CONNECT))
            }
        }
        // A silent install the system would not finish on its own: the next one of this version goes to the dialog.
        if (status != PackageInstaller.STATUS_SUCCESS && intent.getStringExtra("com.soltanex.extra.UPDATE_INSTALL_ORIGIN") == "background") {
            AppPrefs.prefs.edit().putInt("silent_refused_version", version).apply()
        }
    }
}
