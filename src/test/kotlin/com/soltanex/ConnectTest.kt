package com.soltanex

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import app.vpn.AppPrefs
import app.vpn.AppState
import app.vpn.ConnectionMode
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Job 12/13/15: NEON_CONNECT through the config, the subscription check, the cascade and the service; then disconnect. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private val reality = ServerSocket(0)
    private val services = mutableMapOf<String, Service>()

    @Before fun start() {
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        backend = BackendStandIn.start()
        // The config session outlives a test; this test's backend answers anew.
        AppState.session = null
        // The Reality server answers the cascade's TCP ping.
        thread(isDaemon = true) { while (true) runCatching { reality.accept().close() } }
        backend.setServerPort(reality.localPort, "reality")
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl)
            .putBoolean("always_whitelist_mode", false).commit()
    }

    @After fun stop() {
        reality.close()
        backend.stop()
    }

    /** Runs the services the activity started (as the system would) and lets time pass, until [what] holds. */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what:\n" + logs() }
            Screen.runStartedServices(services)
            // The main looper's clock runs slower than real time, so the start jobs' pauses are
            // at least as long as the service's threads need.
            Screen.idle(50); Thread.sleep(100)
        }
    }

    private fun logs() = ShadowLog.getLogs().takeLast(60).joinToString("\n") { "${it.tag}: ${it.msg}" }

    private fun logged(line: String) = ShadowLog.getLogsForTag("VPNR").any { it.msg.contains(line) }

    @Test fun unpaidStopsWithTheCodesMessagePaidConnectsAndDisconnectStops() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // the resume's own check answers first, so its "unlinked" can't come after the link
        until("the check on start") { logged("checkLinkStatus: linked=") }
        backend.linkDevice(activity.getHwid(), "alice")
        activity.checkLinkStatus()
        until("link") { AppPrefs.isLinked() && AppPrefs.deviceUuid.isNotEmpty() }

        controller.newIntent(Intent("com.soltanex.NEON_CONNECT"))
        until("blocked") { logged("connect(): expired, no traffic -> blocked") }
        assertFalse(activity.isConnecting || activity.isConnected)
        assertTrue(shadowOf(app).nextStartedService == null)
        // The command's work is done: the run closes, and nothing of it stays over the home.
        until("closed") { activity.isFinishing }

        backend.setPaid(activity.getHwid(), days = 30, totalGb = 50.0)
        activity.checkLinkStatus()
        until("paid") { MainActivity.isSubscriptionActive() }
        val run = Robolectric.buildActivity(MainActivity::class.java, Intent("com.soltanex.NEON_CONNECT")).setup().get()
        until("connecting") { run.statusText.text.toString() == "Подключение..." }
        // The system asks for VPN consent once; the user allows it; the run stays until the cascade is done.
        var consent: Intent? = null
        until("consent") { shadowOf(run).nextStartedActivityForResult?.intent?.also { consent = it } != null }
        Screen.idle(1000)
        assertFalse(run.isFinishing)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(run).receiveResult(consent, android.app.Activity.RESULT_OK, null)
        until("connected") { run.isConnected }
        assertTrue(logs(), logged("cascade [Hysteria]: ✗ Молния 1 verification failed") && logged("cascade [Reality VPN]: ✓ Реальность 1 verified, connected"))
        assertEquals(ConnectionMode.VPN_REALITY, run.connectionMode)
        until("tunnel") { MyVpnService.isRunning }
        assertEquals("VPN подключено", run.statusText.text.toString())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        until("notification") { notifications.allNotifications.any { it.extras.getString("android.title") == "Реальность 1" } }
        // handed to the service: the run keeps the connection (health probe, recovery) out of sight, its task in the back
        until("moved back") { shadowOf(run).isTaskMovedToBack }
        assertFalse(run.isFinishing)

        run.disconnect()
        until("stopped") { !MyVpnService.isRunning }
        assertEquals("Отключено", run.statusText.text.toString())
        assertFalse(AppPrefs.vpnUserWantsOn)
    }

    /** Job 14: picking a server in the Compose UI (NEON_APPLY_SELECTION, connect after) connects to that server. */
    @Test fun choosingAServerConnectsToIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // the resume's own check answers first, so its "unlinked" can't come after the link
        until("the check on start") { logged("checkLinkStatus: linked=") }
        backend.linkDevice(activity.getHwid(), "alice")
        backend.setPaid(activity.getHwid(), days = 30, totalGb = 50.0)
        activity.checkLinkStatus()
        until("paid") { MainActivity.isSubscriptionActive() && AppPrefs.deviceUuid.isNotEmpty() }

        controller.newIntent(Intent("com.soltanex.NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "re-1")
            .putExtra("neon_selection_auto", false).putExtra("neon_connect_after", true))
        until("started") { activity.connectionMode == ConnectionMode.VPN_REALITY }
        assertEquals("re-1", activity.activeConfig?.uid)
        assertTrue(logs(), logged("connect(): manual select Реальность 1 (reality)") && logged("[XRAY] VPN mode: Reality to 127.0.0.1:${reality.localPort}"))
        activity.disconnect()
        until("stop sent") { shadowOf(app).peekNextStartedService() == null }
    }
}
