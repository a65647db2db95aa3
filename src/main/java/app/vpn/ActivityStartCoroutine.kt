/*
 * Returns a coroutine body that makes the given activity fetch all servers.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope

fun activityStartCoroutine(activity: MainActivity): suspend CoroutineScope.() -> Unit = {
    activity.fetchAllServers()
}
