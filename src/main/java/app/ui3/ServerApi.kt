/*
 * Wraps the app's server calls: GET and JSON POST requests through ApiClient, the parsing of
 * invite and link replies, and the copying of link data into AppPrefs. Each call builds a fresh
 * ApiClient and needs appContext to be set first. Replies that fail or do not parse become null,
 * except in refreshLink, which returns the stored link flag instead.
 */
package app.ui3

import android.content.Context
import app.net.route.ApiRouteClient
import app.vpn.ApiClient
import app.vpn.AppPrefs
import app.vpn.AppState
import app.vpn.DebugLogger
import app.vpn.LogCallback
import org.json.JSONObject

object ServerApi {

    /**
     * Must be assigned before any request. While it is null, request and postJson return null
     * without contacting the server.
     */
    @Volatile @JvmField var appContext: Context? = null

    fun deviceId(context: Context): String = AppState.deviceUuid(context)

    // A blank token falls back to this device's id.
    fun request(path: String, bearer: String): String? {
        val ctx = appContext ?: return null
        val resp = ApiClient(ApiRouteClient(ctx)).probeDefaultRoutes(path, bearer.takeIf { it.isNotBlank() } ?: (appContext?.let { AppState.deviceUuid(it) } ?: ""), LogCallback(DebugLogger))
        return resp?.bodyText
    }

    fun postJson(path: String, body: JSONObject): JSONObject? {
        val ctx = appContext ?: return null
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        val api = ApiClient(ApiRouteClient(ctx))
        // The bearer is the body's device field when it is not blank, and otherwise this device's
        // id.
        val token: String = body.optString("device", "").takeIf(String::isNotBlank) ?: (appContext?.let { AppState.deviceUuid(it) } ?: "")
        val resp = api.postPayload(path, token, payload, "application/json", LogCallback(DebugLogger))
        // A missing reply and a body that is not a JSON object both give null.
        return resp?.bodyText?.let { try { JSONObject(it) } catch (_: Exception) { null } }
    }

    fun fetchInvite(deviceId: String): InviteInfo? {
        // An empty bearer makes request use this device's id, not deviceId.
        val raw = request("/api/apk/invite?device=$deviceId", "") ?: return null
        return try {
            val j = JSONObject(raw)
            // The order matters. An explicit linked=false wins over an error field, and a missing
            // linked counts as true, so {"linked":false,"error":"x"} gives "unlinked".
            val status = when {
                !j.optBoolean("linked", true) -> "unlinked"
                j.has("error") -> "error"
                else -> j.optString("status", "ready")
            }
            InviteInfo(
                status = status,
                refCode = j.optString("ref_code", ""),
                pageUrl = j.optString("page_url", ""),
                installUrl = j.optString("install_url", ""),
                apkUrl = j.optString("apk_url", ""),
            )
        } catch (_: Exception) { null }
    }

    // On a failed request or an unparsable reply the stored link state is returned.
    fun refreshLink(deviceId: String): Boolean {
        val raw = request("/api/apk/link?device=$deviceId", deviceId) ?: return AppPrefs.isLinked()
        return runCatching {
            JSONObject(raw)
        }.getOrNull()?.also { j ->
            val linked = j.optBoolean("linked", false)
            DebugLogger.logInfo("refreshLink: linked=$linked")
            if (linked) {
                AppPrefs.setLinked(true)
                // Each field is written only when it is present and not null. Numeric fields must
                // be JSON numbers, so a quoted number is skipped.
                if (!j.isNull("username")) AppPrefs.setLinkedUsername(j.optString("username", ""))
                (j.opt("remaining_gb") as? Number)?.toFloat()?.let { AppPrefs.remainingGb = it }
                (j.opt("total_gb") as? Number)?.toFloat()?.let { AppPrefs.setTotalGb(it) }
                if (!j.isNull("expires_at")) AppPrefs.expiresAt = j.optString("expires_at", "")
                (j.opt("owner_user_id") as? Number)?.toLong()?.let { AppPrefs.ownerUserId = it }
                if (!j.isNull("uuid")) {
                    val u = j.optString("uuid", "")
                    // An empty uuid does not overwrite the stored one.
                    if (u.isNotEmpty()) AppPrefs.setDeviceUuid(u)
                }
            }
        }?.optBoolean("linked", false) ?: AppPrefs.isLinked().also { DebugLogger.logInfo("refreshLink: linked=${AppPrefs.isLinked()} parse=failed") }
    }

    fun dismissDeadServerAlert(raw: String) {
        // A new set is built instead of editing the one returned by prefs. Adding a raw value that
        // is already present changes nothing.
        val prev = AppPrefs.prefs.getStringSet("dismissed_dead_server_alerts", emptySet()) ?: emptySet()
        val next = prev + raw
        AppPrefs.prefs.edit().putStringSet("dismissed_dead_server_alerts", next).apply()
    }

    fun setDeviceBlocked(userId: Int, device: String, blocked: Boolean): Boolean {
        // Returns true whenever the reply parses as a JSON object, whatever it contains. The user
        // id goes in device_id and the device string in device.
        return postJson("/api/apk/device/block", JSONObject().apply {
            put("device", device)
            put("device_id", userId)
            put("blocked", blocked)
        }) != null
    }
}
