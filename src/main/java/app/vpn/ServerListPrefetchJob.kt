package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the cached server list snapshot into the activity while its server list is still empty.
 */
internal class ServerListPrefetchJob(private val activity: MainActivity) {
    suspend fun run() {
        DebugLogger.logInfo("fetchAllServers: using app_servers snapshot cache")
        val cached = AppPrefs.allServersJson
        // This only fills an empty list, so servers already loaded are never replaced. An empty
        // cache or an empty parse changes nothing.
        if (cached.length > 0 && activity.servers.isEmpty()) {
            val parsed = MainActivity.parseAllServers(cached)
            if (parsed.isNotEmpty()) {
                // The store update runs on the main thread.
                withContext(Dispatchers.Main) {
                    activity.servers = parsed
                }
            }
        }
    }
}
