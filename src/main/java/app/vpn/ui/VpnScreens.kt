package app.vpn.ui

import app.ui3.ServerItem
import app.vpn.AppPrefs
import org.json.JSONArray

/** The server list the screens show, read from the app_servers snapshot the config left in the prefs. */
object VpnScreens {

    /** Servers grouped by their type, in the snapshot's order within a group, then the Bunker; empty before the first config. */
    fun loadServerList(): List<ServerItem> {
        val raw = AppPrefs.allServersJson
        if (raw.isBlank()) return emptyList()
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        val out = ArrayList<ServerItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val uid = o.optString("uid", "")
            if (uid.isEmpty()) continue
            out += ServerItem(uid, o.optString("name", uid), o.optString("host", ""), o.optInt("port", 443), o.optString("type", ""))
        }
        // The Bunker row (uid "bunker", no address) comes last; ServerRowCallback opens its platform picker.
        return out.sortedBy { it.group } + ServerItem("bunker", "🛡 Бункер", "", 0, "bunker")
    }

    fun findServerName(uid: String): String? = loadServerList().firstOrNull { it.uid == uid }?.name
}
