/*
 * Drives MainActivity end to end under Robolectric against local backend and VK servers, and
 * checks which transport each path ends on: the connect cascade, a picked server, the platform
 * picker, the bunker offer and VK login. Each test first gets a linked device from activity(). It
 * then starts a connection and polls with until(), which also runs the services the activity
 * started, because Robolectric does not run them on its own. Most assertions look for lines in the
 * VPNR log tag or compare their positions, so the wording and order of those log lines are part of
 * what is tested. start() points the prefs at fresh servers before each test, and stop() shuts
 * down SFU, TURN and both servers afterwards.
 */
package com.soltanex

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.vpn.AppPrefs
import app.vpn.AppState
import app.vpn.ConnectionMode
import app.vpn.probeConnection
import backend.BackendStandIn
import com.soltanex.neon.NeonActivity
import hysteria.Hysteria2ServerStandIn
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import vk.VkStandIn
import app.ui3.startBunkerMode
import vpnr.Vpnr
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** Jobs 17-20: Hysteria2, Submarine and Bunker (SFU, then VK TURN) through the service; the bunker offer, the platform picker, VK OAuth. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class TransportsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private lateinit var vk: VkStandIn
    /**
     * Handed to Screen.runStartedServices on every poll of until(); a new map comes with each test
     * instance.
     */
    private val services = mutableMapOf<String, Service>()

    @Before fun start() {
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // An animator duration scale of 0 makes animations finish at once, so Screen.idle does not
        // wait on them.
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        backend = BackendStandIn.start()
        vk = VkStandIn.start()
        // Clears the session a previous test left in the static AppState.
        AppState.session = null
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so no consent screen interrupts the connect.
        ShadowVpnService.setPrepareResult(null)
        // commit() writes synchronously, so the activity built later reads the local backend URL,
        // the SFU call link, the peer address and the OAuth URL; first launch and whitelist mode
        // are off so start-up skips those paths.
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl)
            .putBoolean("always_whitelist_mode", false).putBoolean("is_first_launch", false)
            .putString("bunker_vk_link", vk.createCall(sfu = true)).putString("bunker_peer_addr", "127.0.0.1:56000")
            .putString("vk_oauth_url", vk.baseUrl).commit()
    }

    @After fun stop() {
        // Stops SFU and TURN even when a test failed before its own disconnect, so a later test
        // does not find them still running.
        Vpnr.stopSfu()
        Vpnr.stopTurn()
        backend.stop()
        vk.stop()
    }

    /** Runs the services the activity started (as the system would) and lets time pass, until [check] holds. */
    private fun until(what: String, check: () -> Boolean) {
        // 60 s deadline; on timeout, check() throws with the last 60 log lines so the failure
        // shows what the app was doing.
        val end = System.currentTimeMillis() + 60_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what:\n" + ShadowLog.getLogs().takeLast(60).joinToString("\n") { "${it.tag}: ${it.msg}" } }
            // Each pass runs newly started services, idles the main looper and sleeps 100 ms of
            // real time so background threads and local servers can progress.
            Screen.runStartedServices(services)
            Screen.idle(50); Thread.sleep(100)
        }
    }

    /**
     * Index of the first VPNR message containing line, or -1; tests use >= 0 for "was logged" and
     * compare two indices for order.
     */
    private fun logged(line: String) = ShadowLog.getLogsForTag("VPNR").indexOfFirst { it.msg.contains(line) }

    /** A MainActivity opened as the user does (not headless), the device linked and, with [paid], paid for. */
    private fun activity(paid: Boolean): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the status check the activity makes on create, so the linking below happens
        // after it and only the explicit checkLinkStatus() sees it.
        until("the check on start") { logged("checkLinkStatus: linked=") >= 0 }
        backend.linkDevice(activity.getHwid(), "alice")
        if (paid) backend.setPaid(activity.getHwid(), days = 30, totalGb = 50.0)
        activity.checkLinkStatus()
        // Compares with paid, so an unpaid device must also reach a confirmed inactive
        // subscription before the test goes on.
        until("link") { AppPrefs.isLinked() && AppPrefs.deviceUuid.isNotEmpty() && MainActivity.isSubscriptionActive() == paid }
        return activity
    }

    /** Job 17: the cascade's first step connects Hysteria2: the client authenticates, hev runs on its SOCKS5 port. */
    @Test fun theCascadeStartsHysteria2() {
        val server = Hysteria2ServerStandIn()
        // The backend advertises the local Hysteria2 port, and the cascade tries it first.
        backend.setServerPort(server.port, "hysteria2")
        val activity = activity(paid = true)
        until("config") { AppPrefs.allServersJson.contains("hy_password") }
        // Picks the first config entry whose transport is hysteria2; first() throws if the config
        // has none.
        val hy = JSONArray(AppPrefs.allServersJson).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("transport") == "hysteria2" } }
        // Copies the password from the app's config into the server so the client's authentication
        // succeeds.
        server.password = hy.getString("hy_password")

        activity.startConnect()
        until("connected") { activity.isConnected }
        assertEquals(ConnectionMode.HYSTERIA, activity.connectionMode)
        assertTrue(logged("cascade [Hysteria]: ✓ Молния 1 verified, connected") >= 0)
        until("tunnel") { MyVpnService.isRunning }
        assertEquals(10830, MyVpnService.activeSocksPort)
        assertTrue(probeConnection().success)
        activity.disconnect()
        until("stopped") { !MyVpnService.isRunning }

        // A picked Hysteria2 server shows connecting until its check passes, then connected.
        AppPrefs.selectedServerUid = hy.getString("uid")
        AppPrefs.isAutoSelectServer = false
        activity.startConnect()
        // The check inside the wait fails the test if isConnected turns true before the verified
        // line is logged, so "connected" must never show ahead of the check.
        until("picked") { check(!activity.isConnected || logged("startHysteriaVpn(): connected and verified") >= 0); activity.isConnected }
        assertEquals(ConnectionMode.HYSTERIA, activity.connectionMode)
        activity.disconnect()
        server.stop()
    }

    /** Job 18 and the cascade's fallbacks: Hysteria2 refused, Reality unreachable, Submarine connects; then a picked Submarine. */
    @Test fun theCascadeFallsBackToSubmarineAndAPickedSubmarineStarts() {
        // ServerSocket(0).use takes a free port and closes it at once, so Reality gets a port that
        // refuses connections; no Hysteria2 server runs either, so its verification fails.
        backend.setServerPort(ServerSocket(0).use { it.localPort }, "reality")
        val activity = activity(paid = true)
        activity.startConnect()
        until("connected") { activity.isConnected }
        assertEquals(ConnectionMode.SUBMARINE, activity.connectionMode)
        val hysteria = logged("cascade [Hysteria]: ✗ Молния 1 verification failed")
        val submarine = logged("cascade [Submarine Подводная лодка 1]: ✓ connected")
        // Hysteria's failure must be logged and come before Submarine's success, and the Reality
        // step must not be logged at all; the message shows both indices.
        assertTrue("$hysteria < $submarine", hysteria in 0 until submarine && logged("cascade [Reality VPN]") < 0)
        assertEquals("submarine.localhost", AppPrefs.prefs.getString("last_submarine_host", ""))
        until("tunnel") { MyVpnService.isRunning }
        activity.disconnect()
        until("stopped") { !MyVpnService.isRunning }

        // With auto-select off, the uid sub-1 makes connect() take the manual Submarine path
        // logged below.
        AppPrefs.selectedServerUid = "sub-1"
        AppPrefs.isAutoSelectServer = false
        activity.startConnect()
        until("manual") { logged("startSubmarineVpn(): connected and verified") >= 0 }
        assertEquals(ConnectionMode.SUBMARINE, activity.connectionMode)
        assertTrue(logged("connect(): manual select Submarine (uid=sub-1)") >= 0)
    }

    /** Job 19: the platform picker's "Подключить бункер" connects through the SFU; a call without SFU falls back to VK TURN. */
    @Test fun thePlatformPickerStartsTheBunkerOverSfuThenVkTurn() {
        activity(paid = false)
        val neon = Robolectric.buildActivity(NeonActivity::class.java).setup().get()
        startBunkerMode(neon) {}
        // Walks the activities the picker started until one carries the apply-selection action;
        // the sequence ends on null, and first() then throws.
        val pick = generateSequence { shadowOf(neon).nextStartedActivity }.first { it.action == "com.soltanex.NEON_APPLY_SELECTION" }
        assertEquals("bunker", pick.getStringExtra("neon_selection_uid"))

        // Starts MainActivity with the picker's intent, as the system would deliver it.
        val activity = Robolectric.buildActivity(MainActivity::class.java, pick).setup().get()
        until("sfu") { activity.connectionMode == ConnectionMode.BUNKER && MyVpnService.isRunning }
        assertTrue(logged("startSfuBunker(): SFU Bunker connected") >= 0)
        assertEquals(10840, MyVpnService.activeSocksPort)
        assertTrue(probeConnection().success)
        activity.disconnect()
        until("stopped") { !MyVpnService.isRunning }
        Vpnr.stopSfu()

        // A call link without SFU makes the SFU join fail with HTTP 403, which the next start must
        // answer with VK TURN.
        AppPrefs.prefs.edit().putString("bunker_vk_link", vk.createCall(sfu = false)).commit()
        activity.startBunkerVpn2()
        until("turn") { activity.connectionMode == ConnectionMode.BUNKER && MyVpnService.isRunning }
        assertTrue(logged("SFU failed: join sfu: HTTP 403, falling back to VK TURN") >= 0 && logged("startTurnBunker(): Bunker mode connected") >= 0)
        assertTrue(Vpnr.isTurnRunning() && probeConnection().success)
        activity.disconnect()
    }

    /** A disconnect while the Bunker starts ends it: no TURN after a cancelled SFU start, and TURN launched by a cancelled start stops after its grace window. */
    @Test fun aDisconnectDuringTheBunkersStartEndsIt() {
        val activity = activity(paid = false)
        activity.startBunkerVpn2()
        // The disconnect comes straight after the start, while the SFU join is still in flight.
        activity.disconnect()
        until("sfu start ended") { logged("startSfuBunker() failed") >= 0 }
        // Gives the cancelled start 2 s to launch TURN or show a toast; the assert then requires
        // neither, plus a cleared cascadeJob.
        Screen.idle(2000)
        assertTrue(activity.cascadeJob == null && logged("startTurnBunker()") < 0 && ShadowToast.getLatestToast() == null)

        AppPrefs.prefs.edit().putString("bunker_vk_link", vk.createCall(sfu = false)).commit()
        activity.startTurnBunker2()
        until("turn") { logged("startTurnBunker(): TURN running") >= 0 }
        activity.disconnect()
        // 61 s of idle time carries the clock past the grace window, after which the TURN launched
        // by the cancelled start must be stopped without a toast.
        Screen.idle(61_000)
        assertTrue(!Vpnr.isTurnRunning() && ShadowToast.getLatestToast() == null)
    }

    /** The cascade's end: the bunker offer dialog; its "Бункер" starts the Bunker. */
    @Test fun theBunkerOfferStartsTheBunker() {
        val activity = activity(paid = false)
        // Opens the offer directly, as the end of the cascade would.
        activity.showBunkerOffer(false)
        Screen.idle()
        assertTrue(Screen.texts().toString(), "Не удалось подключиться" in Screen.texts() && "Отправить логи" in Screen.texts())
        Screen.tap("Бункер")
        until("bunker") { activity.connectionMode == ConnectionMode.BUNKER && MyVpnService.isRunning }
        activity.disconnect()
    }

    /** Job 20: a picked Bunker without a VK token suggests VK login; the OAuth dialog gets the token from VK and the Bunker starts. */
    @Test fun vkLoginGetsTheTokenAndStartsTheBunker() {
        val activity = activity(paid = false)
        AppPrefs.selectedServerUid = "bunker"
        AppPrefs.isAutoSelectServer = false
        activity.startConnect()
        until("suggestion") { "Авторизация VK" in Screen.texts() }
        Screen.tap("Войти через VK")
        // Searches every window's view tree via all() and requires exactly one WebView.
        val web = Screen.windows().flatMap { all(it) }.filterIsInstance<WebView>().single()
        // Robolectric's WebView loads nothing: the test plays the browser, which gets the page and is redirected.
        val page = URL(shadowOf(web).lastLoadedUrl).openConnection() as HttpURLConnection
        // With redirects off, the 302 and its Location header stay readable instead of being
        // followed.
        page.instanceFollowRedirects = false
        val location = page.getHeaderField("Location")
        assertEquals(302, page.responseCode)
        // A hand-built request that presents Location as a main-frame redirect, like the one a
        // browser would report.
        val redirect = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(location)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the client took the redirect over itself.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        // The saved token must equal the access_token value in Location; for example
        // …access_token=abc&expires_in=0 gives abc.
        assertEquals(location.substringAfter("access_token=").substringBefore('&'), AppPrefs.bunkerVkToken)
        until("bunker") { activity.connectionMode == ConnectionMode.BUNKER && MyVpnService.isRunning }
        activity.disconnect()
    }

    /**
     * Lists a view and all its descendants depth first, parent before children.
     */
    private fun all(v: android.view.View): List<android.view.View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}
