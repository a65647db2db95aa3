package app.ui3

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Measures how long a TCP connect takes; an empty host or any failure gives null. Timing starts
 * before the socket is created and ends after close, so both are counted. A connect gives up after
 * 2500 ms.
 */
fun tcpPing(host: String, port: Int): Int? {
    if (host.isEmpty()) return null
    return try {
        val start = System.currentTimeMillis()
        Socket().use { it.connect(InetSocketAddress(host, port), 2500) }
        (System.currentTimeMillis() - start).toInt()
    } catch (_: Throwable) {
        null
    }
}
