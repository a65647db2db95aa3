package app.vpn

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.net.route.ApiRouteClient
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * What a server selection resolved to (IdleState, Resolved, Pseudo, UntypedSessionKey, MissingUid,
 * AmbiguousMatch).
 * The companion holds the app-wide helpers the callers reach through this name: the config (parse,
 * apply, the session that fetches and caches it), the device id, hashing and log-line formats.
 */
abstract class AppState {
    /** The uid a selection resolved to (an app server or a submarine profile); null for the other outcomes. */
    fun matchedUid(): String? = when (this) {
        is Resolved -> uid
        is Pseudo -> uid
        else -> null
    }

    companion object {
        private val UUID_ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val EVENT_LINE = Regex("\\b[A-Z][A-Z0-9]*(_[A-Z0-9]+)+ [a-z_]+=")

        /** The config session: it fetches, caches and holds the accepted config; null until the first load. */
        @Volatile
        internal var session: ConfigRepository? = null

        fun statusLine(outcome: LinkOutcome, linked: Boolean, detail: String): String =
            "NEON_CHECK_LINK_RESULT outcome=${outcome.name.lowercase()} stored_linked=${if (linked) 1 else 0} detail=$detail"

        /** An upload id: a lower-case UUID, which is also safe as a file name. */
        fun isValidId(id: String): Boolean = UUID_ID.matches(id)

        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** The device id the backend knows this device by (ANDROID_ID, 16 hex digits); "" when there is none. */
        fun deviceUuid(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

        /** The token of the app-config calls: the device id. */
        fun licenseKey(context: Context): String = deviceUuid(context)

        fun describeDevice(context: Context): String =
            "${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}); ${context.packageName} 391"

        /** The lifecycle journal keeps event lines ("MARKER key=value ..."), not free text. */
        fun shouldPersist(line: String): Boolean = EVENT_LINE.containsMatchIn(line)

        fun ownerFromSource(source: String): AdmissionSource? =
            AdmissionSource.entries.firstOrNull { it.label() == source.trim().lowercase() }

        /**
         * Parses the decrypted config. The root must be a JSON object with an app_servers array, else
         * RootRejected(MALFORMED_ROOT); a server without a uid or a host is quarantined and left out.
         */
        fun parseConfigRoot(json: String): StatusListener {
            val root = runCatching { JSONObject(json) }.getOrNull()
            val servers = root?.optJSONArray("app_servers") ?: return RootRejected(ConfigErrorCode.MALFORMED_ROOT)
            val quarantined = ArrayList<QuarantinedConfigItem>()
            val kept = JSONArray()
            val profiles = ArrayList<TypedXhttpProfile>()
            for (i in 0 until servers.length()) {
                val s = servers.optJSONObject(i)
                val uid = s?.optString("uid").orEmpty()
                if (s == null || uid.isBlank() || s.optString("host").isBlank()) {
                    quarantined += QuarantinedConfigItem(uid.ifBlank { null }, "app_servers", ConfigErrorCode.MALFORMED_ITEM)
                    continue
                }
                kept.put(s)
                if (s.optString("transport") == "xhttp") profiles += TypedXhttpProfile(
                    uid, s.optString("host"), s.optInt("port", 443), s.optString("sni"), s.optString("path"),
                    s.optString("security"), s.optString("pbk"), s.optString("sid"), s.optString("mode"),
                    s.optJSONObject("extra")?.toString() ?: "{}", s.optString("ip"),
                )
            }
            val xhttp = root.optJSONObject("xhttp")?.let {
                XhttpServerConfig(it.optString("domain"), it.optInt("port", 443), it.optString("path"), it.optString("sni"), it.optString("ip"))
            }
            fun strings(key: String) = root.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
            fun flag(key: String) = if (root.opt(key) is Boolean) root.getBoolean(key) else null
            val snapshot = ConfigSnapshot(
                json, sha256Hex(json.toByteArray(Charsets.UTF_8)), xhttp, kept.toString(),
                root.optJSONArray("submarine_servers")?.toString() ?: "[]", profiles, quarantined,
                root.optJSONArray("autoselect_cascade")?.toString() ?: "[]", root.opt("submarine_obfs")?.toString() ?: "",
                root.optString("submarine_pin_ip"), root.optString("submarine_pin_host"),
                strings("whitelist_apps"), strings("whitelist_domains"), flag("whitelist_enabled_default"), flag("engine_env_bridge"),
            )
            return Accepted(snapshot, quarantined)
        }

        /** Writes the prefs the app reads the config from: the server lists and the XHTTP domain. */
        fun applyConfig(accepted: AcceptedConfig) {
            val s = accepted.snapshot
            val editor = AppPrefs.prefs.edit()
                .putString("all_servers_json", s.appServersJson)
                .putString("submarine_servers_json", s.submarineServersJson)
            s.xhttp?.let { editor.putString("xhttp_domain", it.domain) }
            editor.apply()
            DebugLogger.logInfo(
                "CONFIG_APPLIED source=${accepted.source} route=${accepted.route} hash=${accepted.configSha256.take(12)} " +
                    "servers=${JSONArray(s.appServersJson).length()} quarantined=${accepted.quarantinedItems.size}"
            )
        }

        private fun repository(context: Context, key: String): ConfigRepository = synchronized(this) {
            session ?: ConfigRepository(ApiClient(ApiRouteClient(context)), key, BindingStore()).also { session = it }
        }

        /** The config from the session or the cache; fetched from the backend only when neither has one. */
        fun loadConfig(context: Context, key: String): ConfigResult {
            val repo = repository(context, key)
            return repo.loadFromCache().takeIf { it is ConfigResult.Success } ?: repo.refresh(false)
        }

        /** Fetches the config from the backend (at most every 15 minutes), falling back to the last good one or the cache. */
        fun fetchConfig(context: Context, key: String): ConfigResult = repository(context, key).refresh(false)
    }
}
