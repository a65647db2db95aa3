/*
 * Calls MyVpnService.onStartCommand directly with the start, stop and notification actions and
 * checks what the service builds. The evidence is the TUN settings recorded by ShadowVpnBuilder,
 * the xray.json and hev.yml files in the cache directory, the posted notifications and the SOCKS5
 * inbound on activeSocksPort. Start actions go in the order VPN, Xray, Hev, and each test waits
 * for one step's effect before sending the next. After each test, stop() sends the stop action and
 * waits, so the static isRunning flag does not carry over to the next test.
 */
package com.soltanex

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.vpn.AppPrefs
import hev.htproxy.TProxyService
import org.json.JSONObject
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
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Waits (real time, main looper running) until [what] holds. */
fun until(what: () -> Boolean) {
    // 10 s of real time; every 50 ms the main looper is idled so posted work runs, and the final
    // assertTrue fails the test if the condition never held.
    val end = System.currentTimeMillis() + 10_000
    while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    assertTrue(what())
}

/** Jobs 1 and 51: the actions the start jobs send to MyVpnService, the configs it writes, the SOCKS5 inbound. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets a freshly created service.
     */
    private val svc = Robolectric.buildService(MyVpnService::class.java).create().get()
    /**
     * A getter, so every access reads the current notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun linked() {
        AppPrefs.init(app)
        AppPrefs.setDeviceUuid("0b5e6f3a-1c2d-4e5f-8a9b-0c1d2e3f4a5b")
        // Clears the TUN a previous test recorded, so the wait after the start sees this test's
        // TUN.
        ShadowVpnBuilder.tun = null
    }

    @After fun stop() {
        send(Intent(MyVpnService.ACTION_STOP_VPN))
        until { !MyVpnService.isRunning }
    }

    /**
     * Every action goes in as start id 1 with no flags.
     */
    private fun send(i: Intent) = svc.onStartCommand(i, 0, 1)

    private fun xray() = JSONObject(File(app.cacheDir, "xray.json").readText())
    private fun outbound() = xray().getJSONArray("outbounds").getJSONObject(0)

    @Test fun realityStartsTunXrayHevAndStopUndoesIt() {
        send(Intent(MyVpnService.ACTION_START_VPN).putExtra("vpn_mode", true).putExtra("vpn_host", "127.0.0.1")
            .putExtra("vpn_port", 4443).putExtra("vpn_sni", "localhost").putExtra("vpn_pbk", "pbk").putExtra("vpn_sid", "ab12"))
        until { ShadowVpnBuilder.tun != null }
        send(Intent(MyVpnService.ACTION_START_XRAY))
        // Waits both for the written config and for the SOCKS port to accept a connection before
        // starting hev.
        until { File(app.cacheDir, "xray.json").exists() && Socket().runCatching { connect(java.net.InetSocketAddress("127.0.0.1", MyVpnService.activeSocksPort)); close() }.isSuccess }
        send(Intent(MyVpnService.ACTION_START_HEV))
        until { MyVpnService.isRunning && notifications.any { it.extras.getString("android.title") == "VPN Connected" } }

        assertTrue(ShadowVpnBuilder.tun!!.settings.containsAll(listOf("address 10.0.0.2/32", "route 0.0.0.0/0", "disallowed com.soltanex")))
        val reality = outbound().getJSONObject("streamSettings").getJSONObject("realitySettings")
        // Joins address, port, server name, public key and short id into one string so a single
        // assert checks that every start extra reached the config.
        assertEquals("127.0.0.1:4443 localhost pbk ab12", outbound().getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            .let { "${it.getString("address")}:${it.getInt("port")} " } + "${reality.getString("serverName")} ${reality.getString("publicKey")} ${reality.getString("shortId")}")
        val account = xray().getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("accounts").getJSONObject(0)
        val hev = File(app.cacheDir, "hev.yml").readText()
        // hev must use the same port and the same credentials as the xray inbound's first account,
        // or its SOCKS5 login would fail.
        assertTrue(hev.contains("port: ${MyVpnService.activeSocksPort}") && hev.contains("username: '${account.getString("user")}'") &&
            hev.contains("password: '${account.getString("pass")}'"))
        val shown = notifications.first { it.extras.getString("android.title") == "VPN Connected" }
        assertEquals(listOf("Stop VPN", "Stop Xray", "Stop Hev"), shown.actions.map { it.title.toString() })

        // A packet the routed apps send comes out of the TUN into hev, whose counters the UI shows.
        ShadowVpnBuilder.tun!!.packet(ByteArray(120))
        // Waits until the second counter hev reports has counted the 120 bytes of the packet.
        until { TProxyService.TProxyGetStats()[1] == 120L }

        // Job 51: the activity's status text replaces the notification's.
        send(Intent(MyVpnService.ACTION_UPDATE_NOTIFICATION).putExtra("notif_title", "VPNR").putExtra("notif_message", "VPN подключено"))
        // The update replaces the text of notification 1 in place.
        assertEquals("VPN подключено", shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).extras.getString("android.text"))

        send(Intent(MyVpnService.ACTION_STOP_VPN))
        until { !MyVpnService.isRunning && notifications.isEmpty() }
        // After the stop, the inbound port no longer accepts connections.
        assertTrue(runCatching { Socket("127.0.0.1", MyVpnService.activeSocksPort) }.isFailure)
    }

    @Test fun xhttpAndSubmarineWriteXhttpConfigs() {
        AppPrefs.prefs.edit().putString("xhttp_mode", "stream-one").putBoolean("mux_enabled", true).commit()
        // A false vpn_mode makes Xray write the xhttp config, using the stream-one mode and mux
        // set just above.
        send(Intent(MyVpnService.ACTION_START_VPN).putExtra("vpn_mode", false))
        send(Intent(MyVpnService.ACTION_START_XRAY))
        until { runCatching { xray() }.isSuccess }
        val xhttp = outbound().getJSONObject("streamSettings")
        assertEquals("xhttp stream-one true", "${xhttp.getString("network")} ${xhttp.getJSONObject("xhttpSettings").getString("mode")} " +
            outbound().getJSONObject("mux").getBoolean("enabled"))

        // The file is deleted so the wait below only passes once the Submarine config has been
        // written.
        File(app.cacheDir, "xray.json").delete()
        send(Intent(MyVpnService.ACTION_START_VPN).putExtra("vpn_mode", false).putExtra("submarine_mode", true))
        send(Intent(MyVpnService.ACTION_START_SUBMARINE_XRAY).putExtra("submarine_resolved_ip", "127.0.0.1"))
        until { runCatching { xray() }.isSuccess }
        assertEquals("xhttp", outbound().getJSONObject("streamSettings").getString("network"))
    }

    @Test fun socksInboundTakesTheServiceCredentialsOnly() {
        MyVpnService.activeSocksPort = 0 // not the port of a tunnel an earlier test class left in this JVM's statics
        send(Intent(MyVpnService.ACTION_START_XRAY))
        until { Socket().runCatching { connect(java.net.InetSocketAddress("127.0.0.1", MyVpnService.activeSocksPort)); close() }.isSuccess }
        val echo = ServerSocket(0)
        // An echo server: each accepted connection gets a daemon thread that copies its input
        // straight back.
        thread(isDaemon = true) { while (!echo.isClosed) runCatching { echo.accept() }.getOrNull()?.let { s -> thread(isDaemon = true) { s.getInputStream().copyTo(s.getOutputStream()) } } }

        fun handshake(user: String, pass: String): Pair<Int, Socket> {
            val s = Socket("127.0.0.1", MyVpnService.activeSocksPort)
            val input = DataInputStream(s.getInputStream())
            // Greeting: SOCKS version 5 offering one method, user/password (2).
            s.getOutputStream().write(byteArrayOf(5, 1, 2))
            // readUnsignedShort reads version and chosen method together; the low byte is the
            // method.
            assertEquals(2, input.readUnsignedShort() and 0xff) // method 2: user/password
            // Sub-negotiation: version 1, then a length byte followed by each name and password.
            s.getOutputStream().write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + pass.length.toByte() + pass.toByteArray())
            // Returns the status byte, where 0 means accepted, together with the open socket.
            return (input.readUnsignedShort() and 0xff) to s
        }

        val (bad, badSocket) = handshake(MyVpnService.activeSocksUser, "wrong")
        assertTrue(bad != 0)
        badSocket.close()

        val (ok, s) = handshake(MyVpnService.activeSocksUser, MyVpnService.activeSocksPass)
        assertEquals(0, ok)
        val port = echo.localPort
        s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        val input = DataInputStream(s.getInputStream())
        // Of the reply's first four bytes, shifting right by 16 and masking leaves the second,
        // REP.
        assertEquals(0, input.readInt() shr 16 and 0xff) // VER REP RSV ATYP: REP 0 = succeeded
        // Skips the rest of a reply with an IPv4 bound address: 4 address bytes and 2 port bytes.
        input.readFully(ByteArray(6))
        s.getOutputStream().write("ping".toByteArray())
        // The bytes must come back through the tunnel from the echo server unchanged.
        assertEquals("ping", String(ByteArray(4).also { input.readFully(it) }))
        s.close()
        echo.close()
    }
}
