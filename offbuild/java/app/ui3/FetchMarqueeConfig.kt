package app.ui3

import android.content.Context
import org.json.JSONObject
import app.vpn.AppState
import app.intstack.ApiClient

internal suspend fun FetchMarqueeConfig(context: Context): MarqueeResult? {
    val licenseKey = AppState.licenseKey(context)
    // The timestamp gives every request a distinct URL.
    val path = "/api/apk/config?_=${System.currentTimeMillis()}"
    val appContext = AppContextHolder.context
    // Without a held application context, no request is made and the result is null.
    val rawText = if (appContext != null) {
        val client = ApiClient { appContext }
        // A blank key falls back to the key of the application context
        val key = licenseKey.takeIf { !it.isBlank() }
            ?: AppContextHolder.context?.let { AppState.licenseKey(it) }
            ?: ""
        // The last argument re-reads the key on demand instead of reusing the one computed here.
        client.probeDefaultRoutes(
            path, key,
            Function0 { AppContextHolder.context?.let { AppState.licenseKey(it) } ?: "" }
        )?.getBodyText()
    } else {
        null
    }
    // null means no body was obtained. MarqueeResult(null) means a body arrived but held no usable
    // marquee.
    if (rawText == null) return null
    val marquee = try {
        // Malformed JSON is handled the same as a missing marquee object.
        JSONObject(rawText).optJSONObject("marquee")
    } catch (ex: Exception) {
        null
    }
    val text = if (marquee != null && !marquee.isNull("text")) {
        marquee.optString("text")
    } else {
        ""
    }
    // An empty text disables the marquee. Missing fields default to size 14 and white text on
    // #333333.
    val data = if (marquee != null && text.length != 0) {
        MarqueeData(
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
