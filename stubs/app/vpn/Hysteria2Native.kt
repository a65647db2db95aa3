// Stand-in for app.vpn.Hysteria2Native, the app's binding to its native Hysteria2 client. Only the
// members the app calls: the latency test times a plain TCP connect to the server's host:port; start
// authenticates to the server (Hysteria2's "POST /auth" with the Hysteria-Auth header, answered by
// status 233, here over TCP instead of QUIC) and then serves a SOCKS5 port (RFC 1928 CONNECT, no
// auth) that connects each request straight to its target; stop closes it.
package app.vpn

import com.soltanex.MainActivity
import org.json.JSONObject
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object Hysteria2Native {
    private var socks: ServerSocket? = null
    /** The thread accepting on [socks]: a closed server's port is free only once it has left accept(). */
    private var acceptor: Thread? = null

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

    /** Starts the client of [config] (JSON: server "host:port", auth, socks5.listen "host:port"); "" or the error text. */
    @Synchronized
    fun start(config: String): String {
        stop()
        return try {
            val json = JSONObject(config)
            val (host, port) = json.getString("server").let { it.substringBeforeLast(':') to it.substringAfterLast(':').toInt() }
            val status = Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 3000)
                s.soTimeout = 3000
                s.getOutputStream().write("POST /auth HTTP/1.1\r\nHost: hysteria\r\nHysteria-Auth: ${json.optString("auth")}\r\nContent-Length: 0\r\n\r\n".toByteArray())
                s.getInputStream().bufferedReader().readLine().orEmpty()
            }
            if (status.split(' ').getOrNull(1) != "233") return "auth failed: $status"
            val listen = json.getJSONObject("socks5").getString("listen")
            val server = ServerSocket(listen.substringAfterLast(':').toInt(), 50, InetAddress.getByName(listen.substringBeforeLast(':')))
            socks = server
            acceptor = thread(isDaemon = true, name = "hysteria-standin") {
                while (!server.isClosed) {
                    val client = try { server.accept() } catch (e: Exception) { break }
                    thread(isDaemon = true, name = "hysteria-standin") { serve(client) }
                }
            }
            ""
        } catch (e: Exception) {
            e.javaClass.simpleName + ": " + e.message
        }
    }

    @Synchronized
    fun stop() {
        socks?.close()
        socks = null
        acceptor?.join(1000)
    }

    private fun serve(client: Socket) = client.use {
        try {
            val input = DataInputStream(client.getInputStream())
            val out = client.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            if (0.toByte() !in methods) { out.write(byteArrayOf(5, 0xFF.toByte())); return }
            out.write(byteArrayOf(5, 0))
            input.readUnsignedByte()
            val cmd = input.readUnsignedByte()
            input.readUnsignedByte()
            val host = when (input.readUnsignedByte()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                else -> { out.write(byteArrayOf(5, 8, 0, 1, 0, 0, 0, 0, 0, 0)); return }
            }
            val port = input.readUnsignedShort()
            if (cmd != 1) { out.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0)); return }
            val target = try { Socket().apply { connect(InetSocketAddress(host, port), 10000) } } catch (e: Exception) {
                out.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); return
            }
            target.use {
                out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                val up = thread(isDaemon = true) { pipe(input, target) }
                pipe(target.getInputStream(), client)
                up.join()
            }
        } catch (e: Exception) {
            // connection dropped or closed by stop
        }
    }

    private fun pipe(from: InputStream, to: Socket) {
        try {
            from.copyTo(to.getOutputStream())
            to.shutdownOutput()
        } catch (e: Exception) {
            to.close()
        }
    }
}
