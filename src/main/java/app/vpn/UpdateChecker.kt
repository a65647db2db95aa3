package app.vpn

import android.content.Context
import app.net.route.ApiRouteClient
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The update check: GET /api/apk/version (only a 200 counts), the manifest it answers, and the
 * decision against the installed version (VpnWakeHelper.decideUpdate); the last check is kept in
 * the update_state and last_update_* prefs.
 */
object UpdateChecker {
    /** Set while an APK download runs, so a second one is skipped. */
    @JvmField val downloadInFlight = AtomicBoolean(false)

    /** Asks the backend for the manifest; null when no route answered 200 with a valid one. */
    internal fun fetchManifest(context: Context): ManifestFound? {
        val response = ApiClient(ApiRouteClient(context))
            .request("/api/apk/version", AppState.deviceUuid(context)) { it.code == 200 } ?: return null
        return parseManifest(response.bodyText, "api", response.route.label)?.let { ManifestFound(it) }
    }

    /** The manifest {version,min_version,changelog,apk_url,apk_size,apk_sha256,published_at}; null without version or apk_url. */
    fun parseManifest(raw: String, source: String, route: String): Manifest? {
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val version = o.optInt("version", 0)
        val apkUrl = o.optString("apk_url")
        if (version <= 0 || apkUrl.isEmpty()) return null
        fun str(k: String) = o.optString(k).takeIf { o.has(k) && !o.isNull(k) }
        return Manifest(
            version, o.optInt("min_version", 0), str("changelog"), apkUrl,
            o.optLong("apk_size", -1L).takeIf { it >= 0 }, str("apk_sha256"), str("published_at"), source, raw, route,
        )
    }

    /**
     * Checks for an update ([source] names who asked): the newer manifest, or null when there is
     * none or the check failed (update_state check_failed).
     */
    fun check(context: Context, source: String): Manifest? {
        AppPrefs.ensureInitialized(context)
        val found = fetchManifest(context)
        if (found == null) {
            AppPrefs.setUpdateState("check_failed")
            AppLog.info("UPDATE_STATE state=check_failed source=$source")
            return null
        }
        val manifest = found.manifest
        AppPrefs.prefs.edit().putLong("last_update_check_at", System.currentTimeMillis())
            .putInt("last_update_manifest_version", manifest.version).apply()
        AppLog.info(VpnWakeHelper.updatePolicyLine(manifest.version, manifest.minVersion, source))
        if (!VpnWakeHelper.decideUpdate(manifest.version, manifest.minVersion).available) {
            AppPrefs.setUpdateState("up_to_date")
            AppPrefs.clearPendingUpdate()
            return null
        }
        AppPrefs.setUpdateState("available")
        return manifest
    }
}
