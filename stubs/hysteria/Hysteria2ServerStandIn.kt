// Stand-in for a Hysteria2 server of the config (app_servers, transport "hysteria2"): one loopback
// TCP port that answers the client's authentication, Hysteria2's "POST /auth" with the Hysteria-Auth
// header: status 233 when it carries this server's password (set by the test from the config), 404 otherwise (as a Hysteria2 server
// masquerading as a web server does). A connection that sends nothing (the app's TCP ping) is closed.
package hysteria

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class Hysteria2ServerStandIn {
    @Volatile var password: String = ""
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "hysteria-server-standin") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { answer(client) }
            }
        }
    }

    private fun answer(client: Socket) = client.use {
        try {
            val reader = client.getInputStream().bufferedReader()
            val request = reader.readLine() ?: return
            val headers = generateSequence { reader.readLine()?.takeIf { it.isNotEmpty() } }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val ok = request.startsWith("POST /auth ") && password.isNotEmpty() && headers["hysteria-auth"] == password
            client.getOutputStream().write((if (ok) "HTTP/1.1 233 HyOK\r\n\r\n" else "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n").toByteArray())
        } catch (e: Exception) {
            // the client went away
        }
    }

    fun stop() = server.close()
}
