package com.soltanex

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The system's part of a PackageInstaller session: it keeps what the app streamed into the session
 * ([written]) and, on commit, the installer reports to the status receiver with EXTRA_STATUS, as the
 * platform does (Robolectric's own session sends the receiver without it). The APK installs: success.
 */
@Implements(PackageInstaller.Session::class)
class ShadowInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written = it }

    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        statusReceiver.sendIntent(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null,
        )
    }

    companion object {
        @Volatile var written: ByteArrayOutputStream? = null
    }
}
