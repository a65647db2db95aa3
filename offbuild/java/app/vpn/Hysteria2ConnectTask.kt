package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves the Hysteria2 route for [info], probes the resolved host on the IO
 * dispatcher and pairs the server with the probe result.
 */
internal fun Hysteria2ConnectTask(
    info: ServerInfo,
    activity: MainActivity
): suspend CoroutineScope.() -> Pair<ServerInfo, Any?> = {
    val sni = info.sni
    val route =
        LogTags.route(info.port, "hysteria2", info.host, sni, info.ip)
            .resolve()
    val target = route?.dial ?: info.host
    val lat =
        withContext(Dispatchers.IO, ConnectTask(activity, target, info.port, 2000))
    Pair(info, lat)
}
