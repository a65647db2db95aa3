package app.vpn.util

import app.vpn.DebugLogger
import app.vpn.StringConsumer

/** An event log that keeps its last [capacity] lines and hands each line on to the debug log. */
class BoundedQueue(private val capacity: Int) : StringConsumer {
    private val lines = ArrayDeque<String>()

    override fun accept(str: String) {
        synchronized(lines) {
            if (lines.size == capacity) lines.removeFirst()
            lines.addLast(str)
        }
        DebugLogger.logInfo(str)
    }

    fun lines(): List<String> = synchronized(lines) { lines.toList() }

    companion object {
        /** A log without a queue: each line goes straight to the debug log. */
        fun stdout(): StringConsumer = DebugLogger
    }
}
