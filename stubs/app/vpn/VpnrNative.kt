// Stand-in for app.vpn.VpnrNative, the app's binding to its native link-status check. Only the
// member the app calls: GET <api_base_url>/api/apk/link?device=<hwid>, where api_base_url is the
// backend base URL kept in the "vpnr_prefs" SharedPreferences (the stand-in backend's convention).
package app.vpn

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal object VpnrNative {
    /** The raw response body on HTTP 200, otherwise null. */
    fun checkLinkStatus(prefs: AppPrefs, hwid: String): String? {
        val base = prefs.prefs.getString("api_base_url", null) ?: return null
        return try {
            val conn = URL(base.trimEnd('/') + "/api/apk/link?device=" + URLEncoder.encode(hwid, "UTF-8")).openConnection() as HttpURLConnection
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
