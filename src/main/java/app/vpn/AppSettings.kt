package app.vpn

import android.content.Context
import android.content.SharedPreferences

/** The service's view of the app's settings, in function form; each reads AppPrefs. */
object AppSettings {
    val prefs: SharedPreferences get() = AppPrefs.prefs

    fun init(context: Context) = AppPrefs.ensureInitialized(context)
    fun deviceUuid(): String = AppPrefs.deviceUuid
    fun splitTunnelMode(): String = AppPrefs.splitTunnelMode
    fun selectedServerIndex(): Int = prefs.getInt("selected_server_index", -1)
    fun isAutoSelect(): Boolean = AppPrefs.isAutoSelectServer
    fun serverListJson(): String = AppPrefs.vpnServersJson
}
