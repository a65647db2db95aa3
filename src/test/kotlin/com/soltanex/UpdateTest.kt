/*
 * Exercises the update flow through UpdateChecker, MainActivity, UpdateInstallReceiver and
 * UpdateJobService against a local backend that publishes versions and serves APK bytes. Tests
 * publish a version, then check which version is offered, whether its download is kept, whether a
 * dialog or a banner offers it and what the installer session records. Evidence comes from
 * AppPrefs state, lines in debug_log.txt, the sessions and bytes the package installer holds, and
 * the status PendingIntents found by committed(). Before each test the fixture grants
 * notifications and sets a 64-bit ABI; a test may change the ABI afterwards.
 */
package com.soltanex

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import app.ui3.loadPendingUpdate
import app.vpn.AppPrefs
import app.vpn.ConfigStore
import app.vpn.ProtocolUtils
import app.vpn.UpdateChecker
import app.vpn.UpdateSurface
import backend.BackendStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The update jobs against the backend stand-in: check, download, the offer, install, its result, the periodic job. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn

    @Before fun startBackend() {
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        backend = BackendStandIn.start()
        // The pinned fallback origin points at this machine too.
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl)
            .putString("update_origin", backend.baseUrl.removePrefix("http://")).commit()
        // Notifications are granted so the background job's notification checked at the end of the
        // file can be posted.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // A 64-bit device takes the manifest's apk_url.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    }

    @After fun stopBackend() = backend.stop()


    /**
     * Reads the whole debug log file; throws if nothing has written it yet.
     */
    private fun log() = File(app.cacheDir, "debug_log.txt").readText()

    /** The status PendingIntent UpdateInstallCommit committed [session] with (request code 7002 or 7003), if any. */
    private fun committed(session: Int, requestCode: Int): PendingIntent? = PendingIntent.getBroadcast(
        app, requestCode,
        Intent(app, UpdateInstallReceiver::class.java).setAction("com.soltanex.UPDATE_INSTALL_STATUS").setData(Uri.parse("vpnr-update-session:$session")),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
    )

    /**
     * The ids of every installer session; callers use single() to require exactly one.
     */
    private fun sessionIds() = app.packageManager.packageInstaller.allSessions.map { it.sessionId }

    @Test fun versionDecisions() {
        // With nothing published, the check offers nothing and records the state up_to_date.
        assertNull(UpdateChecker.check(app, "test"))
        assertEquals("up_to_date", AppPrefs.updateState)

        backend.publishVersion(392, changelog = "Исправления")
        val offered = UpdateChecker.check(app, "test")!!
        assertEquals(392, offered.version)
        assertEquals("Исправления", offered.changelog)
        // Downloading and staging makes the version pending; without a minVersion it is not forced
        // and is offered in a dialog.
        UpdateChecker.stage(offered, UpdateChecker.downloadUpdate(app, offered)!!, "test")
        assertFalse(AppPrefs.isPendingUpdateForced)
        assertEquals(UpdateSurface.DIALOG, UpdateSurface.of(loadPendingUpdate(app)))

        backend.publishVersion(393, minVersion = 392)
        val forced = UpdateChecker.check(app, "test")!!
        UpdateChecker.stage(forced, UpdateChecker.downloadUpdate(app, forced)!!, "test")
        // Snoozes 393 for good, yet a forced update (minVersion 392) is still offered in the
        // dialog, so a forced update overrides the snooze.
        AppPrefs.prefs.edit().putInt("pending_update_snoozed_version", 393).putLong("pending_update_snoozed_until", Long.MAX_VALUE).commit()
        assertTrue(AppPrefs.isPendingUpdateForced)
        assertEquals(UpdateSurface.DIALOG, UpdateSurface.of(loadPendingUpdate(app)))

        // Back to the installed version: nothing is offered any more.
        backend.publishVersion(391)
        assertNull(UpdateChecker.check(app, "test"))
        // The older release also drops the pending update staged before.
        assertNull(loadPendingUpdate(app))
    }

    @Test fun downloadKeepsOnlyTheApkTheManifestDescribes() {
        backend.publishVersion(392)
        val good = backend.apk
        val release = UpdateChecker.check(app, "test")!!
        // Changes one byte a third of the way in: same size, different content, so the download is
        // rejected.
        backend.apk = good.copyOf().also { it[it.size / 3] = (it[it.size / 3] + 1).toByte() }
        assertNull("corrupt", UpdateChecker.downloadUpdate(app, release))
        // Half the bytes: the short file is rejected and the state becomes download_failed.
        backend.apk = good.copyOf(good.size / 2)
        assertNull("short", UpdateChecker.downloadUpdate(app, release))
        assertEquals("download_failed", AppPrefs.updateState)
        backend.apk = good
        val file = UpdateChecker.downloadUpdate(app, release)!!
        // The accepted file must hold exactly the served bytes.
        assertArrayEquals(good, file.readBytes())

        // Size and hash match, but the zip has no APK Signing Block.
        val unsigned = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write("v394".toByteArray()); it.closeEntry() }
        }.toByteArray()
        // A minimal zip with one entry; per the comment above, its size and hash match the
        // manifest, so the signature check alone rejects it and logs no_sig_block.
        backend.publishVersion(394, apk = unsigned)
        assertNull(UpdateChecker.downloadUpdate(app, UpdateChecker.check(app, "test")!!))
        assertTrue(log().contains("UPDATE_APK_INVALID reason=no_sig_block"))
    }

    @Test fun startUpCheckOffersTheUpdateAndInstallGoesThroughThePackageInstaller() {
        backend.publishVersion(392, changelog = "Быстрее подключение")
        // A 32-bit device: the activity's fallback fetches vpnr_arm32.apk next to the release's apk_url.
        ShadowBuild.setSupportedAbis(arrayOf("armeabi-v7a"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.waitFor("the dialog") { "Обновление 392 готово" in Screen.texts() }
        assertTrue("Быстрее подключение" in Screen.texts())
        assertEquals("staged", AppPrefs.updateState)
        // The file kept by the activity must hold the backend's apk bytes.
        assertArrayEquals(backend.apk, activity.downloadFile!!.readBytes())

        Screen.tap("Установить")
        Screen.waitFor("the installer's answer") { log().contains("UPDATE_INSTALL_RESULT status=success version=392") }
        // The tap must have opened exactly one installer session, committed with request code 7002
        // and origin=activity, and written the full APK into it.
        val session = sessionIds().single()
        assertNotNull(committed(session, 7002))
        assertTrue(log().contains("UPDATE_INSTALL_COMMIT version=392 session=$session bytes=${backend.apk.size} origin=activity"))
        assertArrayEquals(backend.apk, ShadowInstallSession.written!!.toByteArray())
    }

    @Test fun laterSnoozesTheDialogForADay() {
        backend.publishVersion(392)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor("the dialog") { "Обновление 392 готово" in Screen.texts() }
        Screen.tap("Позже")
        // Later closes the dialog at once and records the snoozed version with a deadline more
        // than 23 hours ahead.
        assertFalse("Обновление 392 готово" in Screen.texts())
        assertEquals(392, AppPrefs.prefs.getInt("pending_update_snoozed_version", 0))
        assertTrue(AppPrefs.prefs.getLong("pending_update_snoozed_until", 0) > System.currentTimeMillis() + 23 * 3600_000L)
        assertEquals(UpdateSurface.BANNER, UpdateSurface.of(loadPendingUpdate(app)))

        // The next start finds it again but only the banner offers it; the user's own check shows the dialog.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new activity finds the snoozed version and logs that it was shown as a banner, not a
        // dialog.
        Screen.waitFor("the second check") { log().contains("UPDATE_SURFACE shown=banner version=392") }
        assertFalse("Обновление 392 готово" in Screen.texts())
        // A check started with true brings the dialog back despite the snooze.
        next.checkForUpdates(true)
        Screen.waitFor("the user's check") { "Обновление 392 готово" in Screen.texts() }
    }

    @Test fun installResultRestoresTheVpnOrDropsTheRestoreState() {
        // Sends the status broadcast the installer would send, then idles so the receiver has run
        // before the asserts.
        fun status(status: Int, version: Int, session: Int, origin: String) = app.sendBroadcast(
            Intent(app, UpdateInstallReceiver::class.java).setAction("com.soltanex.UPDATE_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra("com.soltanex.extra.UPDATE_INSTALL_VERSION", version)
                .putExtra("com.soltanex.extra.UPDATE_INSTALL_SESSION_ID", session).putExtra("com.soltanex.extra.UPDATE_INSTALL_ORIGIN", origin),
        ).also { Screen.idle() }
        // Writes the restore state, with the VPN flagged on and a pid of 0, as it would be saved
        // before an install.
        fun saved(session: Int, from: Int, target: Int) = AppPrefs.prefs.edit().putInt("update_restore_session", session)
            .putInt("update_restore_from", from).putInt("update_restore_target", target).putBoolean("update_restore_vpn", true)
            .putInt("update_restore_pid", 0).commit()

        // Version 390 saved the state before installing this version (391); its success brings the VPN back once.
        saved(7, 390, 391)
        status(PackageInstaller.STATUS_SUCCESS, 391, 7, "activity")
        // The success matches the saved session and target, so the receiver starts a quick
        // connect; afterwards ConfigStore holds nothing.
        assertEquals(MyVpnService.ACTION_QUICK_CONNECT, shadowOf(app).nextStartedService?.action)
        assertNull(ConfigStore().current())

        // A refused silent install drops the state and sends the next install of that version to the dialog.
        saved(8, 391, 392)
        status(PackageInstaller.STATUS_FAILURE_ABORTED, 392, 8, "background")
        // A failed background install starts no service, clears the state and records 392 as
        // refused for a silent install.
        assertNull(shadowOf(app).nextStartedService)
        assertNull(ConfigStore().current())
        assertEquals(392, AppPrefs.prefs.getInt("silent_refused_version", 0))
    }

    @Test fun periodicJobChecksDownloadsAndInstallsSilently() {
        // The app scheduled it when it started; scheduling again keeps that one.
        ProtocolUtils.scheduleUpdateJob(app as VpnrApp)
        // Exactly one pending job with id 7302, persisted and periodic every 6 hours.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single { it.id == 7302 }
        assertTrue(job.isPersisted && job.isPeriodic && job.intervalMillis == 6 * 3600_000L)

        backend.publishVersion(392, changelog = "Новое")
        // In the background: nothing of the app is visible and the system lets it install.
        shadowOf(app.getSystemService(ActivityManager::class.java)!!).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = android.os.Process.myPid(); processName = app.packageName; importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val service = Robolectric.buildService(UpdateJobService::class.java).create().get()
        // true from onStartJob means the work continues in the background; the wait then polls
        // until the job reports itself finished.
        assertTrue(service.onStartJob(null))
        Screen.waitFor("the job") { shadowOf(service).isJobFinished }

        assertEquals(392, AppPrefs.pendingUpdateVersion)
        // The background path commits with request code 7003 and logs decision=silent for
        // origin=background.
        assertNotNull(committed(sessionIds().single(), 7003))
        assertTrue(log().contains("UPDATE_INSTALL_MODE origin=background decision=silent"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("Обновление готово", notification.extras.getString("android.title"))
    }
}
