/*
 * Builds one JSON heartbeat describing the device, app mode, selected server, network type, OS,
 * traffic totals and update status. It then posts the heartbeat to the heartbeat endpoint and logs
 * the HTTP code. run returns only after postJson hands back a response or null.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import com.soltanex.MainActivity
import app.vpn.DebugLogger
import org.json.JSONObject

class HeartbeatSendJob(
    private val activity: MainActivity,
    private val mode: String,
    private val serverUid: String?,
    ) {
        fun run() {
            val h = JSONObject()
            h.put("device", activity.getHwid())
            h.put("version", 391)
            h.put("version_source", "release")
            h.put("mode", mode)
            // A null server uid is sent as an empty string, so the field is always present.
            h.put("server_uid", serverUid ?: "")
            // netType stays "unknown" when there is no active network or no capabilities, or when
            // a lookup throws.
            var netType = "unknown"
            try {
                val ncm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                ncm.activeNetwork?.let { net ->
                    val caps = ncm.getNetworkCapabilities(net) ?: return@let
                    // Wi-Fi is checked before cellular. Cellular LTE maps to "LTE", NR to "5G" and
                    // every other cellular type to "3G".
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) netType = "WiFi"
                    else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        netType = try {
                            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                            when (tm.dataNetworkType) {
                                TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
                                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                                else -> "3G"
                            }
                        } catch (e: SecurityException) { "cellular" }
                    }
                }
            } catch (e: Exception) {}
            h.put("network_type", netType)
            h.put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            h.put("rx_bytes", AppPrefs.totalDownload)
            h.put("tx_bytes", AppPrefs.totalUpload)
            h.put("update_state", AppPrefs.updateState)
            h.put("update_manifest_version", AppPrefs.prefs.getInt("last_update_manifest_version", 0))
            h.put("update_last_check_at", AppPrefs.prefs.getLong("last_update_check_at", 0L))
            h.put("update_source", AppPrefs.prefs.getString("update_source", "") ?: "")

            val resp = MainActivity.postJson(activity, "/api/apk/heartbeat", h.toString().toByteArray())
            // A null response is logged as HTTP -1.
            DebugLogger.logDebug("sendHeartbeat: HTTP ${resp?.code ?: -1} mode=$mode")
        }
    }
