package com.soltanex

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import app.vpn.DebugLogger
import app.vpn.AppPrefs
import app.vpn.AppState
import app.vpn.ConnectionMode
import backend.BackendStandIn
import com.soltanex.neon.NeonActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Jobs 45, 46, 47, 21 and 35: what keeps a connection (paid account, cascade to Реальность 1) going. */
@RunWith(RobolectricTestRunner::class)
class HealthTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private val reality = ServerSocket(0)
    private val services = mutableMapOf<String, Service>()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before fun start() {
        // The status blink's frames move the looper's clock only as the test lets it (by default Robolectric jumps
        // the clock to each frame, ~1.6 s at once, and the service starts the connect sends 0.5 s apart pile up).
        ShadowChoreographer.setPaused(true)
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        backend = BackendStandIn.start()
        AppState.session = null
        thread(isDaemon = true) { while (true) runCatching { reality.accept().close() } }
        backend.setServerPort(reality.localPort, "reality")
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", backend.baseUrl)
            .putBoolean("always_whitelist_mode", false).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        Screen.waitFor("the check on start") { DebugLogger.debugLogFile?.readText().orEmpty().contains("checkLinkStatus: linked=") }
        backend.linkDevice(activity.getHwid(), "alice")
        backend.setPaid(activity.getHwid(), days = 30, totalGb = 50.0)
        activity.checkLinkStatus()
        until("paid") { MainActivity.isSubscriptionActive() && AppPrefs.deviceUuid.isNotEmpty() }
    }

    @After fun stop() {
        // The tunnel goes down as the user turns it off, so the next test starts without one.
        activity.disconnect()
        until("stopped") { !MyVpnService.isRunning && shadowOf(app).peekNextStartedService() == null }
        reality.close()
        backend.stop()
    }

    /**
     * Runs the services the app started (as the system would), allows the VPN consent, and lets [pace] ms of the
     * main looper pass per 100 ms of real time until [what] holds.
     */
    private fun until(what: String, pace: Long = 50, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what:\n" + logs() }
            Screen.runStartedServices(services)
            shadowOf(activity).nextStartedActivityForResult?.let { consent ->
                ShadowVpnService.setPrepareResult(null)
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            }
            Screen.idle(pace); Thread.sleep(100)
        }
    }

    private fun logs() = ShadowLog.getLogsForTag("VPNR").takeLast(60).joinToString("\n") { it.msg }

    private fun count(line: String) = ShadowLog.getLogsForTag("VPNR").count { it.msg.contains(line) }

    private fun logged(line: String) = count(line) > 0

    private fun connect() {
        controller.newIntent(Intent("com.soltanex.NEON_CONNECT"))
        until("connected") { activity.isConnected && MyVpnService.isRunning }
    }

    /** Job 45: ALIVE probes keep the tunnel; a dead SOCKS inbound (DEGRADED 25 s) and a silent server (DEAD twice, burst) reconnect. */
    @Test fun healthProbeKeepsALiveTunnelAndReconnectsADegradedOrDeadOne() {
        connect()
        until("alive", 300) { logged("HealthProbe: probe ok") }
        // The notification's "Stop Xray": the SOCKS inbound is gone, the probe finds the local plane down.
        app.startService(Intent(MyVpnService.ACTION_STOP_XRAY).setClass(app, MyVpnService::class.java))
        until("degraded", 300) { logged("SOCKS-порт не слушает") }
        until("port dead", 300) { logged("requestReconnect(health-port-dead)") }
        // Auto-select: the reconnect runs the cascade, which connects again.
        until("reconnected") { count("verified, connected") == 2 && MyVpnService.isRunning }
        // The address the probe asks (the backend) stops answering behind the tunnel.
        val closed = ServerSocket(0).apply { close() }.localPort
        app.getSharedPreferences("vpnr_prefs", 0).edit().putString("api_base_url", "http://127.0.0.1:$closed").commit()
        until("dead", 300) { logged("requestReconnect(health)") }
        assertTrue(logs(), logged("active-probe fail #2") && logged("burst-проба (3x1.5с) не ожила"))
    }

    /** Job 46: the system took the tunnel down (VPN revoked); the next network change reconnects. */
    @Test fun networkChangeReconnectsWhenTheTunnelIsGone() {
        connect()
        (services.getValue(MyVpnService::class.java.name) as VpnService).onRevoke()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        until("netchange") { logged("requestReconnect(netchange)") }
        until("reconnected") { count("verified, connected") == 2 && MyVpnService.isRunning }
    }

    /** Job 12: the home's power button ends the connection MainActivity keeps; a network change then brings nothing back. */
    @Test fun thePowerButtonsOffStaysOffAfterANetworkChange() {
        connect()
        // what the home's "Отключить" runs (NeonActivityTest taps it)
        Robolectric.buildActivity(NeonActivity::class.java).setup().get().disconnect()
        until("stopped") { !MyVpnService.isRunning }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        Screen.idle(2000); Thread.sleep(2000); Screen.runStartedServices(services)
        assertFalse(logs(), logged("requestReconnect(netchange)") || MyVpnService.isRunning)
        // nothing left to keep: the run closes
        until("closed") { activity.isFinishing }
    }

    /** Job 47: a cascade that finds no network waits for one (status, 3 s polls) and starts again once it is back. */
    @Test fun cascadeWithoutNetworkWaitsAndConnectsWhenTheNetworkIsBack() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        shadowOf(cm).setDefaultNetworkActive(false)
        controller.newIntent(Intent("com.soltanex.NEON_CONNECT"))
        until("waiting") { logged("Recovery: no network, waiting") }
        assertEquals("Ожидание сети...", activity.statusText.text.toString())
        // The system brings back a cellular network with internet.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(cm).setDefaultNetworkActive(true)
        until("connected") { activity.isConnected && MyVpnService.isRunning }
        assertTrue(logs(), logged("Recovery: network present -> restarting cascade") && logged("startCascade(recovery-network-back)"))
    }

    /** Job 21: picking another server while connected restarts the tunnel on it and verifies it. */
    @Test fun pickingAServerWhileConnectedSwitchesToIt() {
        connect()
        controller.newIntent(Intent("com.soltanex.NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "x5-re-1")
            .putExtra("neon_selection_auto", false).putExtra("neon_connect_after", true))
        until("switched") { logged("fastSwitchToServer: done, verified on Мобильный Reality 1") }
        assertEquals("x5-re-1", activity.activeConfig?.uid)
        assertEquals(ConnectionMode.XHTTP, activity.connectionMode)
        assertTrue(logs(), logged("requestReconnect(selection)") && logged("LINK_EVENT proto=x5_reality uid=x5-re-1") && MyVpnService.isRunning)
    }

    /** Job 35: after a connect the traffic left comes from the backend; hev's byte counts add up and go out with the heartbeat. */
    @Test fun trafficNumbersUpdateWhileConnected() {
        backend.setPaid(activity.getHwid(), days = 30, totalGb = 50.0, remainingGb = 12.5)
        connect()
        until("remaining") { activity.requireViewById<android.widget.TextView>(R.id.linkText).text.toString() == "Привязано: alice · 12.5 ГБ" }
        ShadowVpnBuilder.tun!!.packet(ByteArray(1200))
        until("counted", 300) { AppPrefs.totalUpload >= 1200 }
        controller.pause().resume()
        until("heartbeat") { backend.lastHeartbeat("0123456789abcdef")?.optLong("tx_bytes") == AppPrefs.totalUpload }
    }
}
