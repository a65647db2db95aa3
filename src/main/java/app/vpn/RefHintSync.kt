/*
 * Reports the referral code embedded in the installed APK to the server, with retry backoff
 * persisted in AppPrefs. syncRefHint reads the code and loads the stored state. It asks
 * decideRefHint whether to send, writes the next backoff before calling sendRefHint, and logs a
 * summary. sendRefHint classifies the reply as acked, terminal or retry, records that, and returns
 * a short bucket for the log.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import app.net.route.ApiRouteClient

object RefHintSync {
    /**
     * Process-wide guard: a call that finds a sync running returns at once without queuing.
     */
    private val inFlight = AtomicBoolean(false)

    fun syncRefHint(context: Context, reason: String) {
        if (!inFlight.compareAndSet(false, true)) {
            // another sync is already running
            return
        }
        try {
            val ctx = context.applicationContext
            AppPrefs.ensureInitialized(ctx)
            if (DebugLogger.debugLogFile == null) DebugLogger.init(ctx.cacheDir)
            val apkFile = File(ctx.applicationInfo.sourceDir)

            // (1) read the code from the APK signing block; persist it, or fall back to the stored one
            var r = ApkSignatureBlockReader.readSigningBlock(apkFile)
            val cachedCode = AppPrefs.prefs.getString("ref_hint_code", "") ?: ""
            val readCode = r.value
            // A freshly read code wins and replaces the stored one. Only the status absent lets a
            // stored code stand in; any other status keeps r as read.
            if (r.present && readCode != null) {
                if (readCode != cachedCode) {
                    AppPrefs.prefs.edit()
                        .putString("ref_hint_code", readCode)
                        .apply()
                }
            } else if (r.status == "absent" && cachedCode.isNotEmpty()) {
                r = RefEvidence(present = true, value = cachedCode, status = "stored")
            }

            // (2) backoff state
            val nowWall = System.currentTimeMillis()
            val attempts = AppPrefs.prefs.getInt("ref_hint_attempts", 0)
            val nextAttemptAt = AppPrefs.prefs.getLong("ref_hint_next_attempt_at", 0L)
            val retryOnForeground = AppPrefs.prefs.getBoolean("ref_hint_retry_on_foreground", false)

            // (3) connectivity check, only for neon_start
            val networkOk = if (reason == "neon_start") {
                runCatching {
                    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    val active = cm?.activeNetwork
                    val caps = if (active != null) cm?.getNetworkCapabilities(active) else null
                    cm != null && active != null && caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }.getOrNull() ?: false
            } else {
                false
            }

            // (4) decide
            val ackedCode = AppPrefs.prefs.getString("ref_hint_acked_code", "") ?: ""
            val terminalCode = AppPrefs.prefs.getString("ref_hint_terminal_code", "") ?: ""
            // decideRefHint measures the backoff from its 4th to its 5th argument: here the time left
            // until nextAttemptAt, which skips while it lies within the next 24 hours.
            val action = ProtocolUtils.decideRefHint(
                r,
                ackedCode,
                terminalCode,
                nowWall,
                nextAttemptAt,
                reason,
                retryOnForeground,
                networkOk,
            )

            // (5) send; the backoff state is written before the request
            var bucket = "-"
            if (action == RefHintAction.SEND) {
                val code = r.value
                if (code != null) {
                    // Marks this send as the foreground retry: a neon_start with the flag set
                    // while nextAttemptAt is still up to 24 hours ahead. For example, 10 minutes
                    // left qualifies, while a past deadline does not.
                    val foregroundRetry = reason == "neon_start" &&
                        retryOnForeground &&
                        nextAttemptAt - nowWall > 0L &&
                        nextAttemptAt - nowWall <= 86_400_000L
                    // Clamping keeps attempts + 1 from overflowing and keeps a negative stored
                    // count out of the shift.
                    val clampedAttempts = attempts.coerceIn(0, Int.MAX_VALUE - 1)
                    // exponential backoff from 15 minutes, capped at 24 hours
                    val backoff = RefHintState(
                        clampedAttempts + 1,
                        minOf(900_000L shl clampedAttempts.coerceIn(0, 12), 86_400_000L) + nowWall,
                        false,
                    )
                    // The next deadline is stored before the request, so a crash or a hung send
                    // still leaves the backoff in place. If the write fails, nothing is sent.
                    val committed = AppPrefs.saveRefHint(backoff)
                    if (!committed) {
                        bucket = "state_write_failed"
                    } else {
                        bucket = sendRefHint(
                            context = ctx,
                            code = code,
                            attempt = ConnectionAttempt(backoff, foregroundRetry),
                        )
                    }
                } else {
                    bucket = "-"
                }
            }

            // (6) log: always on app_start, otherwise only when a send was attempted
            if (reason == "app_start" || action == RefHintAction.SEND) {
                DebugLogger.debug(ProtocolUtils.refHintLine(reason, action, bucket, r))
            }
        } finally {
            // Released in finally, so an exception anywhere in the sync cannot lock out later
            // calls.
            inFlight.set(false)
        }
    }

    private fun sendRefHint(
        context: Context,
        code: String,
        attempt: ConnectionAttempt,
    ): String {
        val deviceId = AppState.deviceUuid(context)
        val body = JSONObject()
            .put("device", deviceId)
            .put("ref", code)
            .toString()
            .toByteArray(Charsets.UTF_8)

        val selector = RouteSelector(ApiRouteClient(context, 3))
        var lastResponse: ProtectedApiResponse? = null
        // If postPayload returns null, the last response passed to the callback is used instead.
        // With neither, httpCode becomes 0.
        val resp = selector.postPayload("/api/apk/ref-hint", deviceId, body, "application/json") { response ->
            lastResponse = response
        } ?: lastResponse

        val httpCode = resp?.code ?: 0
        val parsed = resp?.let {
            runCatching { JSONObject(it.bodyText) }.getOrNull()
        }
        // ok is null when the body is not JSON or lacks the field, which sends even a 2xx reply to
        // RETRY.
        val ok = parsed?.let { if (it.has("ok")) it.optBoolean("ok") else null }
        val reason = parsed?.optString("reason", "")?.takeIf { it.isNotEmpty() }

        val outcome = when {
            httpCode in 200..299 && ok == true -> RefHintOutcome.ACKED
            // Only a 2xx with ok false and reason unknown_code is terminal; any other refusal is
            // retried later.
            httpCode in 200..299 && ok == false && reason == "unknown_code" -> RefHintOutcome.TERMINAL
            else -> RefHintOutcome.RETRY
        }
        when (outcome) {
            RefHintOutcome.ACKED -> {
                val prefs = AppPrefs.prefs
                prefs.edit().putString("ref_hint_acked_code", code).apply()
                prefs.edit().putLong("ref_hint_next_attempt_at", 0L).apply()
                prefs.edit().putBoolean("ref_hint_retry_on_foreground", false).apply()
            }
            RefHintOutcome.TERMINAL -> {
                val prefs = AppPrefs.prefs
                prefs.edit().putString("ref_hint_terminal_code", code).apply()
                prefs.edit().putLong("ref_hint_next_attempt_at", 0L).apply()
                prefs.edit().putBoolean("ref_hint_retry_on_foreground", false).apply()
            }
            RefHintOutcome.RETRY -> {
                // retry on the next foreground only after a transport failure outside a foreground retry
                val retryOnForeground = !(httpCode > 0 || attempt.foregroundRetry)
                val committed = AppPrefs.prefs.edit()
                    .putInt("ref_hint_attempts", attempt.state.attempts)
                    .putLong("ref_hint_next_attempt_at", attempt.state.nextAttemptAt)
                    .putBoolean("ref_hint_retry_on_foreground", retryOnForeground)
                    .commit()
                if (!committed) return "state_write_failed"
            }
        }

        // The bucket only labels the log line. For example, a 503 gives http_503, and a 2xx
        // refusal with reason unknown_code gives unknown_code.
        val bucket = when {
            httpCode <= 0 -> "transport"
            httpCode in 200..299 && ok == true -> "acked"
            httpCode in 200..299 && !reason.isNullOrEmpty() -> {
                // only short [a-z0-9_] reason tokens are logged as they are
                val safe = reason.trim().take(32)
                // For example, rate_limited passes unchanged, while Rate Limited becomes other.
                if (safe.isNotEmpty() && safe.all { c -> c in 'a'..'z' || c in '0'..'9' || c == '_' }) {
                    safe
                } else {
                    "other"
                }
            }
            else -> "http_$httpCode"
        }
        return bucket
    }

}
