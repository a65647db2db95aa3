package com.soltanex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import app.vpn.AppLog
import app.vpn.AppPrefs
import app.vpn.ProtocolUtils

/**
 * Status of an update install session (UpdateInstallCommit's commit): logs UPDATE_INSTALL_RESULT,
 * opens the installer's confirmation when it needs the user, and on a failure drops the session's
 * VPN restore state as a failed commit does.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        AppPrefs.ensureInitialized(context)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val version = intent.getIntExtra("com.soltanex.extra.UPDATE_INSTALL_VERSION", 0)
        AppLog.f(ProtocolUtils.updateInstallResultLine(status, version, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)))
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            AppPrefs.shouldRebind(intent.getIntExtra("com.soltanex.extra.UPDATE_INSTALL_SESSION_ID", 0))
        }
    }
}
