/*
 * Fetches the tariff list on the calling thread and stores it in tariffsState, replacing any
 * earlier value.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Загружает список тарифов с сервера в [tariffsState]; при любой ошибке записывает null. */
internal class TariffLoader(
    private val tariffsState: MutableState<List<Tariff>?>,
) {
    fun load() {
        val resp = ServerApi.request("/api/apk/tariffs", "")
        val parsed = if (resp != null) try {
            val arr = JSONObject(resp).getJSONArray("tariffs")
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // sku, title and price are required, so one missing field turns the whole list
                // into null. badge, days and gb default to "", 0 and 0.
                Tariff(o.getString("sku"), o.getString("title"), o.getInt("price"),
                    o.optString("badge", ""), o.optInt("days", 0), o.optInt("gb", 0))
            }
        } catch (_: Exception) { null } else null
        tariffsState.value = parsed
    }
}
