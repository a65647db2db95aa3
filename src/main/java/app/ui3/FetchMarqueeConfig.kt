/*
 * Fetches the app config and turns its marquee object into a Marquee. Null means there was no
 * application context or no response. A result with no marquee means bad JSON, or text that is
 * absent or empty.
 */
package app.ui3

import android.content.Context
import org.json.JSONObject
import app.vpn.AppState
import app.vpn.ApiClient

internal suspend fun FetchMarqueeConfig(context: Context): MarqueeResult? {
    val licenseKey = AppState.licenseKey(context)
    // The timestamp makes each request path unique.
    val path = "/api/apk/config?_=${System.currentTimeMillis()}"
    val appContext = ServerApi.appContext
    val rawText = if (appContext != null) {
        val client = ApiClient { appContext }
        // A blank key falls back to the key of the application context
        val key = licenseKey.takeIf { !it.isBlank() }
            ?: ServerApi.appContext?.let { AppState.licenseKey(it) }
            ?: ""
        client.probeDefaultRoutes(path, key)?.bodyText
    } else {
        null
    }
    if (rawText == null) return null
    val marquee = try {
        JSONObject(rawText).optJSONObject("marquee")
    } catch (ex: Exception) {
        null
    }
    // A JSON null text becomes empty, which then yields no marquee.
    val text = if (marquee != null && !marquee.isNull("text")) {
        marquee.optString("text")
    } else {
        ""
    }
    // A missing font size falls back to 14, and missing colors fall back to the given hex
    // defaults.
    val data = if (marquee != null && text.length != 0) {
        Marquee(
            text,
            marquee.optInt("font_size", 14).toFloat(),
            marquee.optString("text_color", "#FFFFFF"),
            marquee.optString("bg_color", "#333333")
        )
    } else {
        null
    }
    return MarqueeResult(data)
}

/** A fetched config's marquee; null when the config has none. */
internal class MarqueeResult(val marquee: Marquee?)
