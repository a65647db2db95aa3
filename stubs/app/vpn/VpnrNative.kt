// Stand-in for app.vpn.VpnrNative, the app's binding to its native link-status check. Only the
// member the app calls: GET <base>/api/apk/link?device=<hwid>, where base is the first backend route
// of the "api_base_url" setting in the "vpnr_prefs" SharedPreferences (see ApiRouteClient).
package app.vpn

import app.net.route.ApiRouteClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal object VpnrNative {
    /** The raw response body on HTTP 200, otherwise null. */
    fun checkLinkStatus(prefs: AppPrefs, hwid: String): String? {
        val base = prefs.prefs.getString("api_base_url", null)?.let { ApiRouteClient.routesOf(it).firstOrNull()?.baseUrl } ?: return null
        return try {
            val conn = URL(base + "/api/apk/link?device=" + URLEncoder.encode(hwid, "UTF-8")).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            try {
                if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
