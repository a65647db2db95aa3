/*
 * Asks the backend whether this device has a pending friend request, then shows or clears the
 * popup on the main thread.
 */
package app.vpn

import com.soltanex.MainActivity
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkFriendPending(act: MainActivity) {
    try {
        // A null response leaves the popup as it is, and any exception is silently dropped.
        val accessToken = act.getFromBackend("/api/apk/friend-pending?device=${act.getHwid()}") ?: return
        // A regex scans the raw text for a numeric device_id; it does not parse JSON.
        val m = Pattern.compile("\"device_id\"\\s*:\\s*(\\d+)").matcher(accessToken)
        if (m.find()) {
            val deviceId = m.group(1)!!.toInt()
            withContext(Dispatchers.Main) { act.showPendingFriendPopup(deviceId) }
        } else {
            withContext(Dispatchers.Main) { act.clearPendingFriendPopup() }
        }
    } catch (_: Exception) {}
}
