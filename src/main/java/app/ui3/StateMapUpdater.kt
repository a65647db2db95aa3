/*
 * Measures a TCP ping to one server off the main thread and stores it under the server's uid in a
 * map held in Compose state.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StateMapUpdater(private val server: ServerItem, private val state: MutableState<Map<String, Any?>>) {
    suspend operator fun invoke() {
        val uid = server.uid
        val host = server.host
        val port = server.port
        val ms = withContext(Dispatchers.IO) { tcpPing(host, port) }
        val current = state.value
        val value = Pair(uid, ms)
        // A fresh map is always assigned, so observers see a change. For example, {a=12} plus uid
        // b with 30 gives {a=12, b=30}, keeping the earlier order.
        val newMap: Map<String, Any?> = if (current.isEmpty()) java.util.Collections.singletonMap(value.first, value.second) else {
            val mutable = LinkedHashMap(current)
            mutable[value.first] = value.second
            mutable
        }
        state.value = newMap
    }
}
