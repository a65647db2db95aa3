package app.net.route

import android.content.Context
import app.ui3.LogCollector
import app.vpn.AppPrefs
import app.vpn.ProtectedApiRequest
import app.vpn.ProtectedApiResponse
import app.vpn.ProtectedApiRoute
import com.soltanex.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one request over one route. The routes come from one setting, pref "api_base_url" (default:
 * the app's string resource of that name): base URLs separated by commas, each "LABEL=URL" or a bare
 * URL that takes the next label of LogCollector.stages. The app's own sockets bypass the VPN,
 * since MyVpnService excludes the app from the tunnel.
 */
class ApiRouteClient(context: Context, maxRoutes: Int = Int.MAX_VALUE) {
    val routes: List<ProtectedApiRoute>

    init {
        AppPrefs.ensureInitialized(context)
        val setting = AppPrefs.prefs.getString("api_base_url", null)?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.api_base_url)
        routes = routesOf(setting).take(maxRoutes)
    }

    companion object {
        /** The routes a setting names, in order. */
        fun routesOf(setting: String): List<ProtectedApiRoute> =
            setting.split(',').map { it.trim() }.filter { it.isNotEmpty() }.mapIndexed { i, entry ->
                val label = entry.substringBefore('=', "").takeIf { it.isNotEmpty() && !it.contains("://") }
                val url = if (label == null) entry else entry.substringAfter('=')
                ProtectedApiRoute(label ?: LogCollector.stages.getOrElse(i) { "R$i" }, url.trimEnd('/'))
            }
    }

    fun execute(route: ProtectedApiRoute, request: ProtectedApiRequest): ProtectedApiResponse {
        val conn = URL(route.baseUrl + request.path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.requestMethod = request.method
            conn.setRequestProperty("Authorization", "Bearer ${request.hwid}")
            if (request.method != "GET") {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", request.contentType)
                conn.outputStream.use { it.write(request.body) }
            }
            val code = conn.responseCode
            val body = (if (code >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            val headers = LinkedHashMap<String, String>()
            conn.headerFields.forEach { (k, v) -> if (k != null) headers[k] = v.joinToString(",") }
            return ProtectedApiResponse(code, body, route, headers)
        } finally {
            conn.disconnect()
        }
    }
}
