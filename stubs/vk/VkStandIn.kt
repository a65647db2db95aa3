// Stands in for VK's servers as the app's Bunker uses them: the OAuth authorize page (implicit flow:
// it issues an access token and redirects to redirect_uri#access_token=...), and the call links
// (https://vk.com/call/join/...) that the app's TURN/SFU client (the vpnr stand-in) joins. One
// loopback HTTP server keeping its calls and issued tokens in memory.
package vk

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

class VkStandIn private constructor(private val server: HttpServer) {
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val random = SecureRandom()
    private val tokens = HashMap<String, Int>()
    private val calls = HashMap<String, Boolean>()

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    /** A new call; [sfu] when it can be joined through its SFU (TURN always works). Returns its join link. */
    fun createCall(sfu: Boolean): String = synchronized(this) {
        val id = hex(8)
        calls[id] = sfu
        "$baseUrl/call/join/$id"
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, location) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            500 to null
        }
        location?.let { exchange.responseHeaders.set("Location", it) }
        exchange.sendResponseHeaders(code, -1)
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Pair<Int, String?> {
        val path = exchange.requestURI.rawPath
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        if (path == "/authorize") {
            val redirect = query["redirect_uri"]
            if (query["client_id"].isNullOrEmpty() || redirect.isNullOrEmpty() || query["response_type"] != "token") return 400 to null
            val token = hex(32)
            val userId = tokens.size + 1
            tokens[token] = userId
            return 302 to "$redirect#access_token=$token&expires_in=86400&user_id=$userId"
        }
        val call = Regex("/call/join/([0-9a-f]+)").matchEntire(path)?.groupValues?.get(1)
        if (call != null) {
            val sfu = calls[call] ?: return 404 to null
            val token = query["access_token"]
            if (token != null && token !in tokens) return 401 to null
            return when (query["via"]) {
                "turn" -> 200 to null
                "sfu" -> (if (sfu) 200 else 403) to null
                else -> 400 to null
            }
        }
        return 404 to null
    }

    private fun hex(n: Int) = ByteArray(n).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        fun start(): VkStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            return VkStandIn(server).also { server.start() }
        }
    }
}
