package app.vpn

import android.content.Context
import android.os.Build
import app.net.route.ApiRouteClient
import app.tasks.UpdateCallback
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The update check, download and staging: GET /api/apk/version (only a 200 counts, UpdateCallback
 * 3), the manifest it answers, the decision against the installed version
 * (VpnWakeHelper.decideUpdate), the APK from the manifest's apk_url into
 * extFiles/updates/vpnr_update.apk, and the pending_update_* prefs the banner, the dialog and the
 * notification offer. The last check is kept in the update_state and last_update_* prefs.
 */
object UpdateChecker {
    /** Set while an APK download runs, so a second one is skipped. */
    @JvmField val downloadInFlight = AtomicBoolean(false)

    /** Asks the backend for the manifest; null when no route answered 200 with a valid one. */
    internal fun fetchManifest(context: Context): ManifestFound? {
        val hwid = AppState.deviceUuid(context)
        val response = ApiClient(ApiRouteClient(context))
            .request("/api/apk/version", hwid, UpdateCallback(3, hwid, AtomicInteger())) ?: return null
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
     * none (update_state up_to_date, the staged update dropped) or the check failed (check_failed).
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

    /**
     * Downloads [release]'s APK and checks it (validateApk); null when another download runs, the
     * device needs the 32-bit APK the manifest doesn't name (unsupported_abi, the activity's
     * fallback fetches it), or the download failed or was invalid (download_failed).
     */
    fun downloadUpdate(context: Context, release: Manifest): File? {
        if (Build.SUPPORTED_ABIS.firstOrNull()?.contains("armeabi-v7a") == true) {
            AppPrefs.setUpdateState("unsupported_abi")
            return null
        }
        if (!downloadInFlight.compareAndSet(false, true)) {
            AppLog.info("UPDATE_STATE state=download_skipped reason=in_flight route=release")
            return null
        }
        try {
            val target = File(context.getExternalFilesDir(null), "updates/vpnr_update.apk")
            target.parentFile?.mkdirs()
            if (target.isFile && validateApk(target, release)) {
                AppLog.info("UPDATE_STAGED_REUSED version=${release.version} bytes=${target.length()} route=release")
                return target
            }
            AppPrefs.setUpdateState("downloading")
            val tmp = File(target.parentFile, "vpnr_update.apk.part")
            val c = URL(release.apkUrl).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 30000
                c.readTimeout = 60000
                if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
                c.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it, 16384) } }
            } finally {
                c.disconnect()
            }
            if (!validateApk(tmp, release) || !tmp.renameTo(target)) {
                tmp.delete()
                AppPrefs.setUpdateState("download_failed")
                return null
            }
            AppPrefs.setUpdateState("downloaded")
            AppLog.info("UPDATE_DOWNLOADED version=${release.version} bytes=${target.length()} route=release")
            return target
        } catch (e: Exception) {
            AppPrefs.setUpdateState("download_failed")
            AppLog.warn("UPDATE_DOWNLOAD_FAILED stage=release exception=${e.javaClass.simpleName}")
            return null
        } finally {
            downloadInFlight.set(false)
        }
    }

    /**
     * True when [file] is a whole APK: the manifest's apk_size and apk_sha256 (when [release] is
     * known and names them) and an APK Signing Block before the central directory, as
     * ApkSignatureBlockReader reads it (with or without the referral stamp in it).
     */
    fun validateApk(file: File, release: Manifest?): Boolean {
        val reason = when {
            !file.isFile || file.length() == 0L -> "missing"
            release?.apkSize != null && file.length() != release.apkSize -> "size"
            release?.apkSha256 != null && !release.apkSha256.equals(sha256(file), ignoreCase = true) -> "sha256"
            else -> ApkSignatureBlockReader.readSigningBlock(file).status.takeUnless { it in SIGNED }
        }
        if (reason != null) AppLog.warn("UPDATE_APK_INVALID reason=$reason bytes=${file.length()} version=${release?.version ?: 0}")
        return reason == null
    }

    // The block was read; these only tell about the referral stamp inside it.
    private val SIGNED = setOf("ok", "absent", "invalid_value")

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Stages the checked [file] of [release] as the pending update (pending_update_* prefs) that the
     * banner, the dialog and the notification offer; update_state staged.
     */
    fun stage(release: Manifest, file: File, source: String) {
        val forced = VpnWakeHelper.decideUpdate(release.version, release.minVersion).forced
        AppPrefs.prefs.edit().putInt("pending_update_version", release.version)
            .putString("pending_update_changelog", release.changelog.orEmpty())
            .putString("pending_update_apk_path", file.absolutePath)
            .putBoolean("pending_update_forced", forced).apply()
        AppPrefs.setUpdateState("staged")
        AppLog.info(VpnWakeHelper.updateStagedLine(release.version, source, forced))
    }
}
