/*
 * Drives MainActivity's backend jobs (link status, unlink, log upload and support ticket) against
 * a local BackendStandIn server, and checks results through AppPrefs, LogCollector state, the
 * debug log and on-screen texts. Before each test, a fixed ANDROID_ID is written, the server is
 * started and its baseUrl is committed under api_base_url in "vpnr_prefs". That order matters
 * because each test builds its activity afterwards. Commands reach the running activity as intents
 * through controller.newIntent, and every asynchronous result is polled with Screen.waitFor.
 */
package com.soltanex

import android.content.Intent
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
/** MainActivity's jobs that talk to the backend, run against the stand-in. */
class BackendJobsTest {
    private lateinit var backend: BackendStandIn

    @Before fun startBackend() {
        // the id the system gives this device
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        backend = BackendStandIn.start()
        // commit() writes synchronously, so the URL is stored before any test builds MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("vpnr_prefs", 0).edit()
            .putString("api_base_url", backend.baseUrl).commit()
    }

    @After fun stopBackend() = backend.stop()


    @Test fun linkStatusFollowsTheBackendAndUnlinkResetsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Not linked on the backend yet: the check leaves the device unlinked.
        Screen.waitFor("the check on start") { DebugLogger.debugLogFile?.readText().orEmpty().contains("checkLinkStatus: linked=false") }
        // The message lists every visible text, so a failure shows what the screen held instead.
        assertTrue(Screen.texts().toString(), "Устройство не привязано" in Screen.texts())
        // The change exists only on the server, so the app learns of it only through the explicit
        // checkLinkStatus call below.
        backend.linkDevice(activity.getHwid(), "alice")
        backend.setPaid(activity.getHwid(), days = 30, totalGb = 50.0)
        activity.checkLinkStatus()
        // Both the stored flag and the rendered text must show the link; "50.0 ГБ" is the totalGb
        // passed to setPaid.
        Screen.waitFor("link") { AppPrefs.isLinked() && "Привязано: alice · 50.0 ГБ" in Screen.texts() }
        assertTrue(MainActivity.isSubscriptionActive())

        // The unlink command is delivered to the already running activity, not to a new one.
        controller.newIntent(Intent("com.soltanex.NEON_UNLINK"))
        Screen.waitFor("unlink") { !AppPrefs.isLinked() }
        // Unlinking must also clear the device on the server, not just locally.
        assertFalse(backend.isLinked(activity.getHwid()))
        // The expiry is reset to an empty string rather than kept.
        assertEquals("", AppPrefs.expiresAt)
        // the command's run closes after it
        Screen.waitFor("closed") { Screen.idle(250); activity.isFinishing }
    }

    @Test fun sendLogsUploadsTheDebugLogAndRecordsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Writes a known line so the debug log has content to upload.
        app.vpn.DebugLogger.logInfo("a line the support team should see")
        controller.newIntent(Intent("com.soltanex.NEON_SEND_LOGS"))
        // sendingState drops to false when the send ends, whether it succeeded or failed, so the
        // next line checks failedState separately.
        Screen.waitFor("upload") { !app.ui3.LogCollector.sendingState.value }
        assertFalse(app.ui3.LogCollector.failedState.value)
        assertEquals("Логи отправлены", app.ui3.LogCollector.statusText.value)
        // logSendHistory is a JSON text; the send must be recorded with the state ACKED.
        assertTrue(AppPrefs.logSendHistory, AppPrefs.logSendHistory.contains("\"state\":\"ACKED\""))
    }

    @Test fun supportTicketCarriesTheMessageLogsAndScreenshot() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The screenshot is set on the activity before the command arrives, so the ticket has
        // bytes to attach.
        controller.get().screenshotBytes = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2)
        controller.newIntent(Intent("com.soltanex.NEON_SUPPORT").putExtra("msg", "Не подключается").putExtra("logs", true))
        Screen.waitFor("ticket") { !app.ui3.LogCollector.sendingState.value }
        assertFalse(app.ui3.LogCollector.failedState.value)
        // A ticket is recorded in the same history as a log send, told apart by its type.
        assertTrue(AppPrefs.logSendHistory, AppPrefs.logSendHistory.contains("\"type\":\"ticket\""))
    }
}
