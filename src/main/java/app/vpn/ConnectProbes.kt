package app.vpn

import app.net.route.ApiRouteClient
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import java.io.DataInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/** What a probe through the tunnel saw; [kind] names the stage that failed (config, socks_greeting, socks_auth, http, exception). */
class ProbeResult(val success: Boolean, val detail: String, val ms: Long, val kind: String) {
    fun describe(): String = (if (success) "ok" else "fail") + " $detail (${ms}ms)"
}

/** Milliseconds to open a TCP connection to [server] over the physical network, or -1 ([timeoutMs] timeout): TcpLatencyProbe. */
@Suppress("UNCHECKED_CAST")
suspend fun pingServer(activity: MainActivity, server: ServerInfo, timeoutMs: Int = 2000): Long = coroutineScope {
    (TcpLatencyProbe(activity, server.host, server.port, timeoutMs, null) as suspend CoroutineScope.() -> Any?).invoke(this) as Long
}

/**
 * An HTTP request through the tunnel's local SOCKS5 inbound to the first backend address of the
 * settings (pref "api_base_url"): any HTTP answer means the tunnel carries traffic.
 */
fun probeConnection(): ProbeResult {
    val start = System.currentTimeMillis()
    fun done(ok: Boolean, detail: String, kind: String = "http") = ProbeResult(ok, detail, System.currentTimeMillis() - start, kind)
    val base = AppPrefs.prefs.getString("api_base_url", null)?.let { ApiRouteClient.routesOf(it).firstOrNull()?.baseUrl }
        ?: return done(false, "no probe address", "config")
    val uri = URI(base)
    val host = uri.host ?: return done(false, "no probe address", "config")
    val port = if (uri.port > 0) uri.port else 80
    return try {
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", MyVpnService.activeSocksPort), 3000)
            s.soTimeout = 5000
            val out = s.getOutputStream()
            val input = DataInputStream(s.getInputStream())
            val user = MyVpnService.activeSocksUser.toByteArray()
            val pass = MyVpnService.activeSocksPass.toByteArray()
            // RFC 1928 greeting offering user/password (RFC 1929) when the port has credentials, else no auth
            // (an engine's own port, e.g. Hysteria or SFU), then CONNECT to host:port.
            val method = if (user.isEmpty()) 0 else 2
            out.write(byteArrayOf(5, 1, method.toByte())); out.flush()
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != method) return done(false, "socks method refused", "socks_greeting")
            if (method == 2) {
                out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass); out.flush()
                input.readUnsignedByte()
                if (input.readUnsignedByte() != 0) return done(false, "socks auth refused", "socks_auth")
            }
            val name = host.toByteArray()
            out.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte())); out.flush()
            val reply = ByteArray(4).also { input.readFully(it) }
            if (reply[1].toInt() != 0) return done(false, "socks connect failed (${reply[1]})")
            input.readFully(ByteArray(if (reply[3].toInt() == 4) 18 else if (reply[3].toInt() == 3) input.readUnsignedByte() + 2 else 6))
            out.write("GET / HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray()); out.flush()
            val status = String(ByteArray(12).also { input.readFully(it) })
            done(status.startsWith("HTTP/"), status.trim())
        }
    } catch (e: Exception) {
        done(false, e.javaClass.simpleName + ": " + e.message, "exception")
    }
}

/** The first address of [host], or null when it does not resolve. */
fun resolveHost(host: String): String? = try {
    InetAddress.getByName(host).hostAddress
} catch (e: Exception) {
    null
}

/** Checks that a freshly started tunnel carries traffic (the probe above). */
class SpeedVerifier {
    operator fun invoke(activity: MainActivity): Boolean =
        probeConnection().also { DebugLogger.logInfo("SpeedVerifier: ${it.describe()}") }.success
}
