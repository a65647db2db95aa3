// Stand-in for app.vpn.Hysteria2Native, the app's binding to its native Hysteria2 client. Only the
// member the app calls: the latency test times a plain TCP connect to the server's host:port.
package app.vpn

import com.soltanex.MainActivity
import java.net.InetSocketAddress
import java.net.Socket

object Hysteria2Native {
    /** Milliseconds to connect to [server] host:port, or -1 on failure (3 s timeout). */
    fun hy2URLTest(server: ServerInfo, token: String?, activity: MainActivity): Long {
        val start = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(server.host, server.port), 3000) }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) {
            -1L
        }
    }
}
