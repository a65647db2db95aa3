/*
 * Uses the current session config, wrapped as ConfigSuccess, when one exists; otherwise it loads a
 * config with the hardware id. It then hands the result to the activity on the main dispatcher.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun tunnelStartupCoroutine(activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    val result = AppState.session?.current
        ?.let { ConfigSuccess(it) }
        ?: AppState.loadConfig(activity, activity.getHwid())
    withContext(Dispatchers.Main) { activity.connectWithConfigResult(result) }
}
