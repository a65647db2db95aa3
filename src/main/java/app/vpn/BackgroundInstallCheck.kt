/*
 * Acts as a callable gate run just before an update commit. For background installs it gathers
 * platform, permission, screen, VPN and visibility state and asks decideInstallMode for a verdict.
 * It then stores that verdict and a log marker in the shared holder, which the caller reads later.
 */
package app.vpn

import android.content.Context
import android.os.Build
import app.lifecycle.AppVisibility
import com.soltanex.MyVpnService
import kotlin.jvm.internal.Ref

/**
 * Any mode other than "background" is always admitted. Background mode defers to
 * decideInstallMode.
 */
internal class BackgroundInstallCheck(
    val installMode: String,
    val context: Context,
    val requestedVersion: Int,
    val resultHolder: Ref.ObjectRef<BackgroundAdmission?>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val admit: Boolean
        if (installMode == "background") {
            val sdkInt = Build.VERSION.SDK_INT
            val installer = ProtocolUtils.installerOfRecord(context)
            // An exception from the permission query counts as not allowed.
            val canInstall = runCatching {
                context.packageManager.canRequestPackageInstalls()
            }.getOrDefault(false)
            // Defaults to 0 when no version has been refused.
            val refusedVersion = AppPrefs.prefs.getInt(
                "silent_refused_version",
                0
            )
            val screenInteractive = ProtocolUtils.isScreenInteractive(context)
            val vpnActive = MyVpnService.isRunning
            val enabled = AppVisibility.isVisible
            val armDecision = ProtocolUtils.decideInstallMode(
                sdkInt, canInstall, enabled, vpnActive, screenInteractive, refusedVersion, requestedVersion
            )
            val marker = ProtocolUtils.updateInstallModeLine(
                "background",
                armDecision, sdkInt, installer, vpnActive, screenInteractive, enabled
            )
            // The phase suffix marks this as the commit-time decision; the caller logs it in its
            // finally block.
            val commitMarker = "$marker phase=commit"
            admit = armDecision.commit
            resultHolder.element = BackgroundAdmission(admit, commitMarker)
        } else admit = true
        return admit
    }
}
