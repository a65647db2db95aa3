/*
 * Builds a coroutine body that fetches traffic stats under a timeout and pulls the first
 * remaining_gb number out of the text with a regex. It stores that number in AppPrefs and updates
 * the display on the main dispatcher.
 */
package app.vpn

import com.soltanex.MainActivity
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun trafficRefreshCoroutine(activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    try {
        DebugLogger.logDebug("refreshTrafficFromServer: fetching...")
        val body = activity.runWithTimeout("traffic-refresh") { activity.fetchTrafficStats() }
        if (body != null) {
            // Example: {"remaining_gb": 12.5} yields 12.5f. A match such as 1.2.3 passes the
            // regex, but toFloatOrNull turns it into null, so nothing is updated.
            val remainingGb = Pattern.compile("""\"remaining_gb\"\s*:\s*([\d.]+)""").matcher(body).takeIf { it.find() }?.group(1)?.toFloatOrNull()
            remainingGb?.let { remaining ->
                AppPrefs.remainingGb = remaining
                withContext(Dispatchers.Main) { activity.updateTrafficDisplay(remaining) }
            }
        }
    } catch (e: Exception) {
        // A failed refresh is ignored
    }
}
