/*
 * Reconnects from the main activity, showing a reconnecting status first. It then either reruns
 * automatic server selection or switches back to the server pinned by uid, falling back to the
 * saved index. The reconnectInProgress flag is cleared on every exit path, including errors.
 */
package app.vpn

import com.soltanex.MainActivity
import com.soltanex.R
import kotlinx.coroutines.delay

suspend fun MainActivity.requestReconnect() {
    try {
        runOnUiThread { setStatusText("Переподключение..."); statusText.setTextColor(getColor(R.color.dark_amber_light)) }

        if (AppPrefs.isAutoSelectServer) {
            // Автоматический выбор сервера
            connectionTracker.clear()
            stopServices(waitForFullCleanup = false)
            delay(600L)
            autoSelectConnect(false)
        } else {
            // Вручную: сначала выбранный UID, затем selected_server_index
            val uid = AppPrefs.selectedServerUid
            val pinned = servers.firstOrNull { it.uid == uid }
            // The "bunker" uid stops here without switching, though the finally block still clears
            // reconnectInProgress.
            if (uid == "bunker") return
            if (pinned != null) {
                fastSwitchToServer(pinned)
            } else {
                val savedIndex = AppPrefs.prefs.getInt("selected_server_index", -1)
                // A stored index of -2 passes both checks and coerceIn maps it to 0. An index at
                // or past cachedLinks.size falls through to performFastSwitch(false, null).
                if (savedIndex != -1 && cachedLinks.isNotEmpty() && savedIndex < cachedLinks.size) {
                    performFastSwitch(true, cachedLinks[savedIndex.coerceIn(0, cachedLinks.size - 1)])
                } else {
                    performFastSwitch(false, null)
                }
            }
        }
    } catch (e: Exception) {
        DebugLogger.logWarn("requestReconnect error: ${e.message}")
    } finally {
        reconnectInProgress = false
    }
}
