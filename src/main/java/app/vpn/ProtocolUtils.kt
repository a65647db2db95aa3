/*
 * Holds the client's stateless helpers in one companion object: strict parsing and checking of
 * server-sent profile and account JSON, network presence and physical-proof judgement,
 * update-install decisions, and one-line log formatting. Profile parsing runs from
 * parseSubmarineProfile through checkTypeConsistency and the optStrict readers into
 * parseLegacyProfile or the dual parser. There, reject throws ProfileValidationException, which
 * parseSubmarineProfile turns into a Rejected result and a dualLog line. Network code scores
 * candidates with networkScore, picks one in selectBestNetwork or resolvePresence, and judges it
 * in evaluatePhysicalState after publicVerdict drops public results that came from any other
 * prover. Update code decides a mode with decideInstallMode, schedules a periodic job and installs
 * through a PackageInstaller session.
 */
package app.vpn

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.PowerManager
import app.auth.AuthProvider as LinkProvider
import app.lifecycle.AppVisibility
import app.ui.JsonScanner
import com.soltanex.MyVpnService
import com.soltanex.UpdateJobService
import com.soltanex.VpnrApp
import java.io.File
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

abstract class ProtocolUtils {
    companion object {
        // User-facing text only; protocol tokens, file names, URLs and logs remain literal ASCII.
        private const val BUNKER_PROFILE = "\u0411\u0443\u043d\u043a\u0435\u0440"
        private const val MOLNIYA_PROFILE = "\u041c\u043e\u043b\u043d\u0438\u044f"
        private const val SUBMARINE_PROFILE = "\u041f\u043e\u0434\u0432\u043e\u0434\u043d\u0430\u044f \u043b\u043e\u0434\u043a\u0430"
        private const val MOBILE_INTERNET_PROFILE = "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442"
        private const val REALITY_PROFILE = "\u0420\u0435\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u044c"
        /**
         * Shown by transportLabel when the transport string is empty.
         */
        private const val UNKNOWN_PROFILE_MARKER = "\u2014"

        /**
         * HMAC key used by logTag. Changing it changes every tag, so log lines written before and
         * after the change can no longer be matched by endpoint.
         */
        private const val LOG_TAG_KEY = "LOG_TAG_HMAC_KEY_PLACEHOLDER"

        /**
         * Fixed job id; scheduleUpdateJob looks for it among pending jobs so it does not schedule
         * a second copy.
         */
        private const val UPDATE_JOB_ID = 7302
        /**
         * Six hours in milliseconds. The log line in scheduleUpdateJob repeats this number as a
         * literal, so both must change together.
         */
        private const val UPDATE_INTERVAL_MS = 21600000L

        // Receives the "submarine dual" accept/reject lines.
        @JvmField
        @Volatile
        var dualLog: ((String) -> Unit)? = null

        @JvmField
        @Volatile
        var observer: StateObserver? = null

        /**
         * Booleans are written as 1 or 0 so the line keeps a fixed key=value shape for log
         * parsing.
         */
        @JvmStatic
        fun notificationPermissionUiLine(result: String, site: String, prompted: Boolean): String =
            "NOTIF_PERMISSION result=$result site=$site prompted=${if (prompted) 1 else 0}"

        /**
         * Gathers the live inputs (SDK level, installer of record, VPN running flag, screen state,
         * app visibility) and hands them to updateInstallModeLine. That keeps the formatter pure
         * and testable with fixed values.
         */
        @JvmStatic
        fun describeInstallMode(context: Context, origin: String, decision: InstallDecision): String {
            val appContext = context.applicationContext
            val sdk = Build.VERSION.SDK_INT
            val installer = installerOfRecord(appContext)
            return updateInstallModeLine(
                origin,
                decision,
                sdk,
                installer,
                MyVpnService.isRunning,
                isScreenInteractive(appContext),
                AppVisibility.isVisible,
            )
        }

        @JvmStatic
        fun updateInstallModeLine(
            origin: String,
            decision: InstallDecision,
            sdk: Int,
            installerOfRecord: String,
            vpnRunning: Boolean,
            screenOn: Boolean,
            appVisible: Boolean,
        ): String =
            "UPDATE_INSTALL_MODE origin=$origin decision=${decision.label} sdk=$sdk" +
                " installer_of_record=$installerOfRecord vpn=${if (vpnRunning) "1" else "0"}" +
                " screen=${if (screenOn) "1" else "0"} visible=${if (appVisible) "1" else "0"}"

        /**
         * The match is case-insensitive, so "HYSTERIA2" and "hysteria2" both map to the same
         * profile label. Three submarine spellings share one label. Any transport not listed is
         * returned unchanged, in its original case, so new transports still show something
         * readable.
         */
        @JvmStatic
        fun transportLabel(transport: String): String =
            when (transport.lowercase()) {
                "" -> UNKNOWN_PROFILE_MARKER
                "submarine", "submarine_h3", "submarine_h2" -> SUBMARINE_PROFILE
                "xhttp" -> MOBILE_INTERNET_PROFILE
                "hysteria2", "hysteria" -> MOLNIYA_PROFILE
                "reality" -> REALITY_PROFILE
                "turn", "bunker" -> BUNKER_PROFILE
                else -> transport
            }

        // Absent or null keys give null; any value of another type rejects the profile.
        @JvmStatic
        fun optStrictBoolean(key: String, obj: JSONObject): Boolean? {
            // has() plus isNull() treats both a missing key and an explicit JSON null as "not
            // given", so callers can supply their own default with the elvis operator.
            if (!obj.has(key) || obj.isNull(key)) return null
            // A string "true" or a number is not coerced. The failed safe cast falls through to
            // reject, which throws INVALID_METADATA instead of guessing.
            return obj.opt(key) as? Boolean ?: reject(RejectReason.INVALID_METADATA)
        }

        @JvmStatic
        fun optStrictString(key: String, obj: JSONObject): String? {
            // Same missing-or-null rule as optStrictBoolean. A number or boolean under the key
            // rejects the whole profile rather than being turned into text.
            if (!obj.has(key) || obj.isNull(key)) return null
            return obj.opt(key) as? String ?: reject(RejectReason.INVALID_METADATA)
        }

        // Accepts a JSON object, a JSON object text or its bare "key:value,..." body.
        @JvmStatic
        fun parseObfs(value: Any?): ObfsConfig {
            if (value == null || value === JSONObject.NULL) {
                return ObfsConfig("{}")
            }
            val obj = when (value) {
                is JSONObject -> value
                is String -> {
                    // Surrounding whitespace and trailing commas are removed first, so "a:1,b:2,"
                    // becomes "a:1,b:2" before it is wrapped in braces.
                    val text = value.trim().trimEnd(',')
                    if (text.isEmpty()) {
                        JSONObject()
                    } else if (text.startsWith("{")) {
                        // Text that already starts with a brace is parsed as is. Malformed text
                        // makes org.json throw, and the exception reaches the caller.
                        JSONObject(text)
                    } else {
                        // The bare body is wrapped in braces and parsed by org.json, which accepts
                        // unquoted keys and values, so "salamander:x" parses as a one-key object.
                        JSONObject("{$text}")
                    }
                }
                else -> throw IllegalArgumentException("INVALID_OBFS_TYPE")
            }
            // The result is stored as serialized JSON text, so every accepted input form ends up
            // in org.json's normal output form.
            return ObfsConfig(jsonString(obj))
        }

        @JvmStatic
        fun jsonString(obj: JSONObject): String = obj.toString()

        @JvmStatic
        fun parseFinalizeResponse(httpCode: Int, body: String): FinalizeResult {
            // A non-positive code means no HTTP response was received at all. Any other code than
            // 200 is a server answer and is kept in the result for logging.
            if (httpCode != 200) {
                return FinalizeResult(
                    if (httpCode <= 0) FinalizeStatus.NETWORK_ERROR else FinalizeStatus.FINALIZE_HTTP,
                    httpCode = httpCode,
                )
            }
            try {
                // Rejects bodies that are not exactly one JSON object, for example a bare array or
                // an object followed by extra text.
                val obj = parseStrictJsonObject(body)
                    ?: return FinalizeResult(FinalizeStatus.PARSE_ERROR, httpCode = httpCode)
                // "ok" is optional, but if present it must be the boolean true. The string "true"
                // or the number 1 fails this check.
                if (obj.has("ok") && obj.opt("ok") != true) {
                    return FinalizeResult(FinalizeStatus.PARSE_ERROR, httpCode = httpCode)
                }
                // An "error" that is present, non-null and not the empty string fails the response
                // even when an owner id is also given.
                if (obj.has("error") && !obj.isNull("error") && obj.opt("error") != "") {
                    return FinalizeResult(FinalizeStatus.PARSE_ERROR, httpCode = httpCode)
                }
                val rawOwner = obj.opt("owner_user_id")
                // Only integral JSON numbers or a canonical decimal string count. "0", "007" and
                // "-5" fail the regex, a string too big for Long becomes null through
                // toLongOrNull, and a double such as 5.0 gives null.
                val ownerUserId: Long? = when (rawOwner) {
                    is Int -> rawOwner.toLong()
                    is Long -> rawOwner
                    is String -> if (Regex("[1-9][0-9]*").matches(rawOwner)) rawOwner.toLongOrNull() else null
                    else -> null
                }
                // The id must be strictly positive. A numeric 0 or a negative Int or Long reaches
                // this check and falls through to PARSE_ERROR.
                if (ownerUserId != null && ownerUserId > 0L) {
                    return FinalizeResult(
                        FinalizeStatus.SUCCESS,
                        ownerUserId,
                        obj.opt("name") as? String ?: "",
                        httpCode,
                    )
                }
                return FinalizeResult(FinalizeStatus.PARSE_ERROR, httpCode = httpCode)
            } catch (e: Exception) {
                // Any parsing surprise is reported as PARSE_ERROR with the HTTP code, so this
                // method never throws to its caller.
                return FinalizeResult(FinalizeStatus.PARSE_ERROR, httpCode = httpCode)
            }
        }

        @JvmStatic
        fun parseLegacyProfile(obj: JSONObject): LegacyProfile {
            // A domain that is not a string is treated as missing, and a missing domain ends at
            // the reject below.
            val rawDomain = obj.opt("domain") as? String
            if (rawDomain != null) {
                // The domain is normalised to trimmed lower case before the regex, so "
                // Example.COM " is checked and stored as "example.com".
                val domain = rawDomain.trim().lowercase()
                if (!SubmarineParser.DOMAIN_REGEX.matches(domain)) {
                    reject(RejectReason.INVALID_LEGACY)
                }
                // A blank forced_ip counts as absent. A non-string forced_ip throws
                // INVALID_METADATA from optStrictString rather than INVALID_LEGACY.
                val forcedIp = optStrictString("forced_ip", obj)?.trim()?.takeIf { it.isNotEmpty() }
                if (forcedIp != null && !SubmarineParser.IP_REGEX.matches(forcedIp)) {
                    reject(RejectReason.INVALID_LEGACY)
                }
                // h3 defaults to false when missing or null, but a non-boolean value rejects the
                // profile.
                val h3 = optStrictBoolean("h3", obj) ?: false
                return LegacyProfile(domain, forcedIp, h3)
            }
            // reject returns Nothing, so the compiler accepts this as the end of a function that
            // must return LegacyProfile.
            reject(RejectReason.INVALID_LEGACY)
        }

        @JvmStatic
        fun parseSubmarineProfile(obj: JSONObject, index: Int): ProfileParseResult {
            // uid is read leniently and outside the try, so it is still available for the
            // rejection result and log when later checks fail.
            val uid = (obj.opt("uid") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            try {
                // Runs first, so a type/TYPE conflict is reported before any other field is looked
                // at.
                checkTypeConsistency(obj)
                // A missing or blank name falls back to the shared submarine label.
                val name = optStrictString("name", obj)?.trim()?.takeIf { it.isNotEmpty() } ?: SUBMARINE_PROFILE
                // Profiles take part in automatic selection unless autoselect is explicitly false.
                val autoselect = optStrictBoolean("autoselect", obj) ?: true
                // The mere presence of a "dual" key, even with a null value, sends parsing down
                // the dual path.
                val profile: VpnCommand = if (obj.has("dual")) {
                    DualProfile(SubmarineParser.parseDual(obj))
                } else {
                    parseLegacyProfile(obj)
                }
                if (profile is DualProfile) {
                    logDualAccepted(uid, profile.config)
                }
                // Without a uid the snapshot gets a position-based id, for example "submarine-3"
                // for index 3, so ids stay unique within one list.
                return ProfileAccepted(ProfileSnapshot(uid ?: "submarine-$index", name, autoselect, profile))
            } catch (e: ProfileValidationException) {
                // Only dual profiles write reject lines to dualLog; legacy rejections are reported
                // through the return value alone.
                if (obj.has("dual")) {
                    logDualRejected(uid, e.reason, e.expected, e.got)
                }
                return Rejected(uid, e.reason, e.expected, e.got)
            } catch (e: Throwable) {
                if (obj.has("dual")) {
                    logDualRejected(uid, RejectReason.INVALID_METADATA, null, null)
                }
                return Rejected(uid, RejectReason.INVALID_METADATA, null, null)
            }
        }

        @JvmStatic
        fun describePresence(presence: Presence): String {
            val network = presence.info
            // Exhaustive when over the enum, so adding a PresenceSource value breaks compilation
            // here until it gets a label.
            val source = when (presence.source) {
                PresenceSource.CALLBACK -> "callback"
                PresenceSource.ACTIVE -> "active"
                PresenceSource.ALL_NETWORKS -> "allNetworks"
                PresenceSource.NONE -> "none"
            }
            // A NONE presence has a null info, which prints as transport=none id=none.
            return "transport=${networkTransportLabel(network?.transport)} id=${network?.id ?: "none"} source=$source"
        }

        @JvmStatic
        fun formatPinOutcome(prefsKey: String?, outcome: PinOutcome, pinGeneration: Long): String =
            "PIN_OUTCOME key=${prefsKey ?: "none"} outcome=${outcome.label} generation=$pinGeneration"

        @JvmStatic
        fun formatPhysicalProof(state: PhysicalState, proof: PhysicalProofFacts, runtimeGeneration: Long): String {
            // Facts are first passed through publicVerdict, so a public result from a non-public
            // prover shows as public=0 and success=0.
            val facts = publicVerdict(proof)
            val dnsFail = facts.publicDnsFailCount
            val checked = facts.publicCheckedCount
            val isPublic = facts.publicReachable
            // Only a PROVEN state whose public result came from the public prover is logged as
            // proven_external; every other case logs the state's own label.
            val verdict = if (state == PhysicalState.PROVEN && publicVerdict(facts).publicReachable) "proven_external" else state.label
            // Checked in order: reachable first, then never checked, then DNS failures. For
            // example, 3 checked, 0 reachable and 1 DNS failure gives PUBLIC_DNS_FAIL.
            val publicStatus = when {
                isPublic -> PublicStatus.PUBLIC_OK
                checked == 0 -> PublicStatus.PUBLIC_NOT_CHECKED
                dnsFail > 0 -> PublicStatus.PUBLIC_DNS_FAIL
                else -> PublicStatus.PUBLIC_FAILED
            }
            return "PHYS_PROOF verdict=$verdict prover=${facts.prover.label} rtt_ms=${facts.rttMs}" +
                " physical=${facts.physical} public=${if (isPublic) 1 else 0}" +
                " success=${facts.publicSuccessCount}/$checked generation=$runtimeGeneration" +
                " public_status=${publicStatus.name} dns_fail=$dnsFail"
        }

        @JvmStatic
        fun provenanceLine(): String {
            // Each of the three literals is cut to its first 12 characters. The UNSET fallback
            // appears only if a literal is empty.
            val src = "dcae16d5c5c71f5a7faaa4e3f6b10b093a52a699".take(12)
            val tree = "72b7216ce0b876c4e5f3ebad0a62e5a941bfa92f".take(12)
            val native = "0645f93073046246a148263a0dcc4850dec1f28c".take(12)
            return "Provenance: app=com.soltanex build=391/2.18.193/release src=${src.ifEmpty { "UNSET" }}" +
                " tree=${tree.ifEmpty { "UNSET" }} native=${native.ifEmpty { "UNSET" }}"
        }

        @JvmStatic
        fun formatPhysicalPublic(probe: PublicProbeResult, handle: String, runtimeGeneration: Long): String =
            "PHYS_PUBLIC node=${probe.node.id} result=${probe.outcome.label} status=${probe.status} rtt_ms=${probe.rttMs} " +
                "handle=$handle generation=$runtimeGeneration"

        @JvmStatic
        fun reject(reason: RejectReason): Nothing {
            // Expected and got are left null; callers that need those details build the exception
            // themselves.
            throw ProfileValidationException(reason, null, null)
        }

        @JvmStatic
        fun buildTlsSettingsJson(dual: TransferEndpoint): JSONObject = with(dual) {
            return JSONObject()
                .put("serverName", sni)
                .put("alpn", JSONArray().put("h2"))
                .put("fingerprint", "chrome")
        }

        @JvmStatic
        fun requireHostname(host: String, label: String) {
            val length = host.length
            // Length must be 1 to 253 characters, and an empty host fails here before first()
            // could throw.
            if (length in 1..253) {
                // The first and last characters must be letters or digits, and no empty label
                // ("..") is allowed, so ".a", "a-" and "a..b" fail.
                if (host.first().isLetterOrDigit() && host.last().isLetterOrDigit() && !host.contains("..")) {
                    // Every character must be a letter, digit, dot or hyphen. Kotlin's
                    // isLetterOrDigit is Unicode-aware, so non-ASCII letters pass this test.
                    if (host.all { it.isLetterOrDigit() || it == '.' || it == '-' }) {
                        return
                    }
                }
            }
            // The label goes into the message so the caller can tell which field failed.
            throw IllegalArgumentException("invalid $label")
        }

        @JvmStatic
        fun activeEngine(connected: Boolean, progress: ConnectionProgress, engineTag: String): ActiveEngine {
            // An engine is reported only when both the connected flag and the progress agree.
            // Anything in between, such as connecting, gives UNKNOWN.
            if (connected && progress == ConnectionProgress.CONNECTED) {
                // Matching is by tag prefix, so "hysteria2/abc" gives HYSTERIA, while a bare
                // "hysteria2" without the slash does not.
                if (engineTag.startsWith("hysteria2/")) return ActiveEngine.HYSTERIA
                if (engineTag.startsWith("submarine/")) return ActiveEngine.SUBMARINE
                if (engineTag.startsWith("reality/")) return ActiveEngine.VPN_REALITY
                if (engineTag.startsWith("xhttp/")) return ActiveEngine.XHTTP
                return ActiveEngine.UNKNOWN
            }
            return ActiveEngine.UNKNOWN
        }

        @JvmStatic
        fun scheduleUpdateJob(app: VpnrApp) {
            // "jobscheduler" is the string value of Context.JOB_SCHEDULER_SERVICE.
            val scheduler = app.getSystemService("jobscheduler") as JobScheduler
            val pendingJobs = scheduler.allPendingJobs
            // Returning early when the id is already pending keeps the existing periodic schedule
            // instead of replacing it and restarting its interval.
            if (pendingJobs.any { it.id == UPDATE_JOB_ID }) {
                return
            }
            // The job is periodic, needs any network and is persisted. On Android, persisting
            // across reboots needs the RECEIVE_BOOT_COMPLETED permission, or schedule throws.
            val result = scheduler.schedule(
                JobInfo.Builder(UPDATE_JOB_ID, ComponentName(app, UpdateJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(UPDATE_INTERVAL_MS)
                    .setPersisted(true)
                    .build()
            )
            // result is the scheduler's return code (RESULT_SUCCESS or RESULT_FAILURE), logged as
            // a number.
            AppLog.log("UPDATE_STATE state=job_scheduled result=$result interval_ms=21600000")
        }

        @JvmStatic
        fun networkScore(info: PhysicalNetwork, preferredId: Long?): Int {
            // Unusable networks get the lowest possible score. selectBestNetwork and
            // resolvePresence filter these out beforehand anyway.
            if (!info.isUsable()) {
                return Int.MIN_VALUE
            }
            // Weights are 8 for validated, 4 for preferred, 2 for unmetered and 1 base. A
            // validated network always beats an unvalidated one, since the best unvalidated total
            // is 4+2+1=7 and the lowest validated total is 9. For example, validated and unmetered
            // gives 11, preferred alone gives 5.
            var score = if (info.isValidated) 8 else 0
            if (preferredId != null && info.id == preferredId) {
                score += 4
            }
            if (info.isNotMetered) {
                score += 2
            }
            // The base point keeps every usable network above zero.
            score++
            return score
        }

        @JvmStatic
        fun isScreenInteractive(context: Context): Boolean {
            // "power" is Context.POWER_SERVICE. If the manager cannot be had, the screen is
            // treated as on, which makes decideInstallMode defer while the VPN runs.
            val manager = context.applicationContext.getSystemService("power") as? PowerManager
            return manager?.isInteractive ?: true
        }

        // A public result only counts when the public prover produced it.
        @JvmStatic
        fun publicVerdict(facts: PhysicalProofFacts): PhysicalProofFacts {
            // A reachable result from any prover other than PUBLIC is cleared, with its success
            // count set to 0. Facts that were not reachable are passed through unchanged.
            if (facts.publicReachable) {
                if (facts.prover == ProverKind.PUBLIC) {
                    return facts
                }
                // copy keeps every other field, so rtt, counts checked and DNS failures survive
                // the downgrade.
                return facts.copy(publicReachable = false, publicSuccessCount = 0)
            }
            return facts
        }

        @JvmStatic
        fun selectBestNetwork(
            candidates: List<PhysicalNetwork>,
            preferredId: Long? = null,
            excluded: Set<Long> = emptySet(),
        ): PhysicalNetwork? =
            candidates
                .filter { it.isUsable() && !excluded.contains(it.id) }
                .sortedWith(compareByDescending { networkScore(it, preferredId) })
                .firstOrNull()

        @JvmStatic
        fun resolvePresence(
            callback: PhysicalNetwork?,
            active: PhysicalNetwork?,
            allNetworks: List<PhysicalNetwork>,
        ): Presence {
            // Priority is callback network, then active network, then the best of all networks. A
            // higher layer wins even if a lower layer scores better.
            callback?.takeIf { it.isUsable() }?.let { return Presence(it, PresenceSource.CALLBACK) }
            active?.takeIf { it.isUsable() }?.let { return Presence(it, PresenceSource.ACTIVE) }
            val best = allNetworks
                .filter { it.isUsable() }
                .sortedWith(compareByDescending { networkScore(it, null) })
                .firstOrNull()
            if (best != null) {
                return Presence(best, PresenceSource.ALL_NETWORKS)
            }
            // With nothing usable, the presence carries a null network, which describePresence
            // prints as "none".
            return Presence(null, PresenceSource.NONE)
        }

        @JvmStatic
        fun decideInstallMode(
            sdk: Int,
            installSourcesAllowed: Boolean,
            appVisible: Boolean,
            vpnRunning: Boolean,
            screenOn: Boolean,
            refusals: Int,
            refusalLimit: Int,
        ): InstallDecision {
            // Silent install is only tried on API 31 and above, where PackageInstaller lets a
            // session skip user action. Older SDKs always go to the dialog.
            if (sdk >= 31) {
                // Checks run in a fixed order, and the first match wins. For example, sdk 33 with
                // sources allowed, under the refusal limit, app hidden, VPN running and screen off
                // returns SILENT.
                if (!installSourcesAllowed) return InstallDecision.DIALOG_ONLY_SOURCES
                if (refusalLimit > 0 && refusals == refusalLimit) return InstallDecision.DIALOG_ONLY_REFUSED
                // A visible app defers the install whatever the VPN and screen state.
                if (appVisible) return InstallDecision.DEFER_APP_VISIBLE
                // The install is deferred only when the VPN is running and the screen is on;
                // either one alone does not defer it.
                if (vpnRunning && screenOn) return InstallDecision.DEFER_IN_USE
                return InstallDecision.SILENT
            }
            return InstallDecision.DIALOG_ONLY_SDK
        }

        @JvmStatic
        fun resolveXhttpServer(appServersJson: String, uid: String): ProtocolUtils {
            // The uid is trimmed before matching, and a blank uid is NOT_FOUND without parsing the
            // JSON at all.
            val wanted = uid.trim()
            if (wanted.isEmpty()) {
                return XhttpBlocked(wanted, XhttpBlockReason.NOT_FOUND)
            }
            // Malformed server JSON is reported as NOT_FOUND, the same as a missing uid, rather
            // than as its own reason.
            val array = try {
                JSONArray(appServersJson)
            } catch (e: Throwable) {
                return XhttpBlocked(wanted, XhttpBlockReason.NOT_FOUND)
            }
            // Entries that are not objects are skipped. The first entry whose serverUid matches
            // wins, so an entry without a uid can be found by its "host:port" form.
            for (i in 0 until array.length()) {
                val server = array.optJSONObject(i)
                if (server != null && serverUid(server) == wanted) {
                    return parseXhttpServer(server)
                }
            }
            return XhttpBlocked(wanted, XhttpBlockReason.NOT_FOUND)
        }

        @JvmStatic
        fun typedXhttpBlockedLine(uid: String, reason: XhttpBlockReason): String =
            "TYPED_XHTTP_BLOCKED uid=$uid reason=${reason.name.lowercase()}"

        // Paths ending in a file name are kept; extensionless "/api/" paths get ".json" before the query.
        @JvmStatic
        fun jsonPathFor(path: String): String? {
            // The path is split at the first '?', so a dot inside the query does not count as a
            // file extension.
            val queryStart = path.indexOf('?')
            val base = if (queryStart < 0) path else path.substring(0, queryStart)
            val query = if (queryStart < 0) "" else path.substring(queryStart)
            // Only absolute paths that do not end in '/' qualify. For example, "/api/" and "api/x"
            // both give null.
            if (base.startsWith('/') && !base.endsWith('/')) {
                val lastSegment = base.substring(base.lastIndexOf('/') + 1)
                if (lastSegment.isNotEmpty()) {
                    // A last segment with a dot is taken as a file name, and the path is returned
                    // whole, query included: "/a/b.txt?x" stays "/a/b.txt?x".
                    if (lastSegment.contains('.')) {
                        return path
                    }
                    // "/api/servers?x=1" becomes "/api/servers.json?x=1". An extensionless path
                    // outside /api/, such as "/other/x", gives null.
                    if (base.startsWith("/api/")) {
                        return "$base.json$query"
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun xrayStartCancelledLine(generation: Long, owner: Long?, engine: String, stage: String, cleaned: Boolean): String =
            "XRAY_START_CANCELLED generation=$generation owner=${owner ?: "none"} engine=$engine" +
                " stage=$stage cleaned=${if (cleaned) 1 else 0}"

        @JvmStatic
        fun countPublicResponses(results: List<PublicProbeResult>): Int =
            results.count { it.outcome.isSuccess && it.status in 100 until 600 }

        @JvmStatic
        fun formatRecoveryCascadeStart(generation: Long, presence: Presence): String =
            "RECOVERY_CASCADE_START generation=$generation ${describePresence(presence)}"

        // Short keyed tag so endpoint addresses are not written to the log in clear.
        @JvmStatic
        fun logTag(value: String): String =
            try {
                // A new Mac is made on each call, since Mac instances are stateful and not meant
                // to be shared between threads.
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(LOG_TAG_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                val digest = mac.doFinal(value.toByteArray(Charsets.UTF_8))
                // "%02x" on a Byte adds 256 to negative values, so each byte gives two hex digits.
                // take(12) keeps the first 6 bytes of the digest.
                digest.joinToString("") { "%02x".format(it) }.take(12)
            } catch (e: Throwable) {
                "tag-unavailable"
            }

        @JvmStatic
        fun evaluatePhysicalState(facts: PhysicalProofFacts): PhysicalState {
            // Checked in order: absent, then settle time, then public gate, then proof. A network
            // present for only 2999 ms is TRANSITION even if already proven.
            if (!facts.present) {
                return PhysicalState.ABSENT
            }
            if (facts.stableForMs < 3000L) {
                return PhysicalState.TRANSITION
            }
            // When a public check is required, only a proven, reachable result from the public
            // prover with at least one success avoids DEGRADED.
            if (facts.publicRequired) {
                val checked = publicVerdict(facts)
                if (!checked.proven || !checked.publicReachable) {
                    return PhysicalState.DEGRADED
                }
                if (checked.prover != ProverKind.PUBLIC || checked.publicSuccessCount <= 0) {
                    return PhysicalState.DEGRADED
                }
            }
            if (facts.proven) {
                return PhysicalState.PROVEN
            }
            // Unproven but with public checks done gives UNPROVEN. No checks at all gives UNKNOWN.
            if (facts.publicCheckedCount > 0) {
                return PhysicalState.UNPROVEN
            }
            return PhysicalState.UNKNOWN
        }

        @JvmStatic
        fun networkTransportLabel(transport: NetworkTransport?): String =
            when (transport) {
                null -> "none"
                NetworkTransport.WIFI -> "wifi"
                NetworkTransport.CELLULAR -> "cell"
                NetworkTransport.ETHERNET -> "ethernet"
                NetworkTransport.OTHER -> "other"
            }

        @JvmStatic
        fun xrayStartCommitLine(generation: Long, owner: Long?, engine: String, port: Int, committed: Boolean): String =
            "XRAY_START_COMMIT generation=$generation owner=${owner ?: "none"} engine=$engine" +
                " port=$port committed=${if (committed) 1 else 0}"

        // Explicit uid, else "host:port" with port 443 when absent.
        @JvmStatic
        fun serverUid(server: JSONObject): String {
            // A non-string or blank uid counts as absent.
            val uid = (server.opt("uid") as? String)?.trim() ?: ""
            if (uid.isNotEmpty()) {
                return uid
            }
            val host = (server.opt("host") as? String)?.trim() ?: ""
            // Non-numeric ports fall back to 443, and toInt truncates fractions, so 8443.9 becomes
            // 8443. A server with no host gives ":443".
            val port = (server.opt("port") as? Number)?.toInt() ?: 443
            return "$host:$port"
        }

        @JvmStatic
        fun installApk(context: Context, apk: File, versionCode: Int, origin: String) {
            val appContext = context.applicationContext
            // The session below is created, opened, committed and closed in that order. Any
            // Exception abandons it so no half-written session is left behind.
            val packageInstaller = appContext.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Ties the session to this app's own package, so the installer refuses an APK for any
            // other package.
            params.setAppPackageName(appContext.packageName)
            params.setSize(apk.length())
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and above this asks the system to install without prompting, which the
                // installer may still refuse depending on the install source.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val sessionId = packageInstaller.createSession(params)
            try {
                val session = packageInstaller.openSession(sessionId)
                // Used only to report failures from closing the session.
                val onCloseError = InstallResultCallback(sessionId, 0)
                try {
                    // Writing and committing the APK is left to UpdateInstallCommit; this method
                    // only manages the session around it.
                    UpdateInstallCommit(apk, appContext, origin, versionCode, sessionId, session).invoke()
                } catch (t: Throwable) {
                    // On failure the session is closed first and the original Throwable is
                    // rethrown. A close error is passed to the callback and never replaces the
                    // original error.
                    try {
                        session.close()
                    } catch (e: Exception) {
                        runCatching { onCloseError.invoke(e) }
                    }
                    throw t
                }
                try {
                    // Normal path: close after the commit call, with close errors reported but not
                    // thrown.
                    session.close()
                } catch (e: Exception) {
                    runCatching { onCloseError.invoke(e) }
                }
            } catch (e: Exception) {
                // abandonSession is wrapped in runCatching so a failure to abandon cannot hide the
                // exception being rethrown.
                runCatching { packageInstaller.abandonSession(sessionId) }
                throw e
            }
        }

        @JvmStatic
        fun checkTypeConsistency(obj: JSONObject) {
            // Both spellings are read strictly, so a non-string "type" or "TYPE" rejects with
            // INVALID_METADATA before any conflict check.
            val type = optStrictString("type", obj)?.trim()
            val upperType = optStrictString("TYPE", obj)?.trim()
            // Comparison ignores case, so "Dual" and "DUAL" agree, while "dual" and "legacy"
            // reject with TYPE_CONFLICT. A single spelling on its own is always accepted.
            if (type != null && upperType != null && !type.equals(upperType, ignoreCase = true)) {
                reject(RejectReason.TYPE_CONFLICT)
            }
        }

        @JvmStatic
        fun bindAccountResult(provider: LinkProvider, ownerUserId: Long, name: String): Boolean {
            val key = provider.key
            // Throws IllegalArgumentException for zero or negative ids before any preference is
            // read or written.
            require(ownerUserId > 0L)
            val wasLinked = AppPrefs.isLinked()
            val previousOwner = AppPrefs.ownerUserId
            val userIdKey = key + "_account_user_id"
            // The stored account id may be an int.
            val previousAccountUserId = try {
                // SharedPreferences throws ClassCastException when a key holds an Int and is read
                // with getLong.
                AppPrefs.prefs.getLong(userIdKey, 0L)
            } catch (e: ClassCastException) {
                AppPrefs.prefs.getInt(userIdKey, 0).toLong()
            }
            val nameKey = key + "_account_name"
            val previousAccountName = AppPrefs.prefs.getString(nameKey, "") ?: ""
            val previousBindPending = AppPrefs.prefs.getBoolean("bind_pending", false)
            val previousRevision = AppPrefs.nativeBindingRevision
            // All six keys go into one editor and are written with commit, which is synchronous.
            // Either the whole binding lands or commit reports failure. An exception while editing
            // also counts as false.
            val committed = runCatching {
                AppPrefs.prefs.edit()
                    .putBoolean("is_linked", true)
                    .putLong("owner_user_id", ownerUserId)
                    .putLong(userIdKey, ownerUserId)
                    .putString(nameKey, name)
                    .putBoolean("bind_pending", false)
                    .putLong("native_binding_revision", previousRevision + 1L)
                    .commit()
            }.getOrDefault(false)
            if (committed) {
                return true
            }
            // Put back the values read before the failed commit.
            runCatching {
                // The result of this restoring commit is ignored; the caller learns only that the
                // bind failed.
                AppPrefs.prefs.edit()
                    .putBoolean("is_linked", wasLinked)
                    .putLong("owner_user_id", previousOwner)
                    .putLong(userIdKey, previousAccountUserId)
                    .putString(nameKey, previousAccountName)
                    .putBoolean("bind_pending", previousBindPending)
                    .putLong("native_binding_revision", previousRevision)
                    .commit()
            }
            return false
        }

        @JvmStatic
        fun buildNativeEnv(
            profile: VpnCommand,
            stunProtect: Boolean,
            stunPriority: Boolean,
            socksUdpWriteTimeoutMs: Int,
            rawSocksUdpWrite: Boolean,
            localDispatch: Boolean,
            localBatch: Boolean,
            localAggregation: Boolean,
        ): Map<String, String> {
            // Profiles that are not dual give an empty map before any flag check, so invalid flag
            // combinations are only rejected for dual profiles.
            val dual = profile as? DualProfile ?: return emptyMap()
            // The requires form a chain: aggregation needs batching, batching needs local dispatch
            // plus both STUN flags, dispatch needs the raw writer, and the raw writer needs a zero
            // timeout. For example, raw=true with timeout=0, dispatch, batch, aggregation,
            // stunProtect and stunPriority all on passes.
            require(!(rawSocksUdpWrite && socksUdpWriteTimeoutMs != 0)) {
                "raw SOCKS UDP path and closed Hub deadline experiment are mutually exclusive"
            }
            require(!(localDispatch && !rawSocksUdpWrite)) {
                "bounded local SOCKS UDP dispatch requires the raw nonblocking writer"
            }
            require(!(localBatch && !localDispatch)) {
                "local SOCKS UDP batching requires bounded local dispatch"
            }
            require(!(localBatch && (!stunProtect || !stunPriority))) {
                "local SOCKS UDP batching requires protected priority dequeue"
            }
            require(!(localAggregation && !localBatch)) {
                "local SOCKS UDP payload aggregation requires local batching"
            }
            val config = dual.config
            val flags = config.flags
            return buildMap {
                // The MBB keys are written only inside a resume setting, so downlinkMbb has no
                // effect unless one of the two resume flags is set.
                if (config.downlinkResume || config.androidDownlinkResume) {
                    put("VPNR_DL_RESUME", "1")
                    if (config.downlinkMbb) {
                        put("VPNR_DL_MBB", "1")
                        put("VPNR_DL_MBB_MS", config.downlinkMbbMs.toString())
                    }
                }
                if (flags.xudpDownlinkQueue) {
                    put("VPNR_XUDP_DOWNLINK_QUEUE", "1")
                }
                // A null udpDownlinkPipe counts as on. When it is explicitly false, all the SOCKS
                // UDP keys below are left out even though they passed the checks above.
                if (flags.udpDownlinkPipe ?: true) {
                    put("VPNR_UDP_DOWNLINK_PIPE", "1")
                    if (stunProtect) {
                        put("VPNR_UDP_STUN_PROTECT", "1")
                        if (stunPriority) {
                            put("VPNR_UDP_STUN_PRIORITY", "1")
                        }
                    }
                    // Only a positive timeout is passed on, so 0 or a negative value sends no
                    // timeout key.
                    if (socksUdpWriteTimeoutMs > 0) {
                        put("VPNR_SOCKS_UDP_WRITE_TIMEOUT_MS", socksUdpWriteTimeoutMs.toString())
                    }
                    if (rawSocksUdpWrite) {
                        put("VPNR_SOCKS_UDP_RAW_WRITE", "1")
                    }
                    if (localDispatch) {
                        put("VPNR_SOCKS_UDP_LOCAL_DISPATCH", "1")
                    }
                    if (localBatch) {
                        put("VPNR_SOCKS_UDP_LOCAL_BATCH", "1")
                    }
                    if (localAggregation) {
                        put("VPNR_SOCKS_UDP_LOCAL_AGG", "1")
                    }
                }
            }
        }

        @JvmStatic
        fun parseXhttpServer(server: JSONObject): ProtocolUtils {
            // uid is worked out first so every blocked result, whatever its reason, names the
            // server.
            val uid = serverUid(server)
            val transport = (server.opt("transport") as? String)?.trim() ?: ""
            // Transport is compared case-insensitively; anything else, including a missing
            // transport, is NOT_XHTTP.
            if (!transport.equals("xhttp", ignoreCase = true)) {
                return XhttpBlocked(uid, XhttpBlockReason.NOT_XHTTP)
            }
            val host = (server.opt("host") as? String)?.trim() ?: ""
            val port = (server.opt("port") as? Number)?.toInt() ?: 443
            val ip = (server.opt("ip") as? String)?.trim() ?: ""
            // Host must be non-blank and the port, defaulting to 443, must be within 1..65535. For
            // example, port 0 or 70000 gives INVALID_ENDPOINT.
            if (host.isEmpty() || port !in 1..65535) {
                return XhttpBlocked(uid, XhttpBlockReason.INVALID_ENDPOINT)
            }
            // ip is optional, but if given it must be a valid IP literal.
            if (ip.isNotEmpty() && !IpLiteral.isValid(ip)) {
                return XhttpBlocked(uid, XhttpBlockReason.INVALID_ENDPOINT)
            }
            val path = (server.opt("path") as? String)?.trim() ?: ""
            // An empty path fails here too, since it does not start with '/'.
            if (!path.startsWith("/")) {
                return XhttpBlocked(uid, XhttpBlockReason.INVALID_PATH)
            }
            val sni = (server.opt("sni") as? String)?.trim() ?: ""
            // An SNI is required for both tls and reality.
            if (sni.isEmpty()) {
                return XhttpBlocked(uid, XhttpBlockReason.NO_TLS_IDENTITY)
            }
            val rawSecurity = (server.opt("security") as? String)?.trim() ?: ""
            // Security defaults to tls. Only "tls" or "reality" are accepted, case-insensitively,
            // and anything else is UNKNOWN_SECURITY.
            var security = "tls"
            if (rawSecurity.isNotEmpty()) {
                if (rawSecurity.equals("reality", ignoreCase = true)) {
                    security = "reality"
                } else if (!rawSecurity.equals("tls", ignoreCase = true)) {
                    return XhttpBlocked(uid, XhttpBlockReason.UNKNOWN_SECURITY)
                }
            }
            val publicKey = (server.opt("pbk") as? String)?.trim() ?: ""
            val shortId = (server.opt("sid") as? String)?.trim() ?: ""
            // Reality needs a public key; the short id stays optional and may be empty.
            if (security == "reality" && publicKey.isEmpty()) {
                return XhttpBlocked(uid, XhttpBlockReason.NO_REALITY_KEY)
            }
            // A missing or blank mode becomes "packet-up". Extra is kept as serialized JSON text,
            // or an empty string when missing.
            val mode = (server.opt("mode") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "packet-up"
            val extra = (server.opt("extra") as? JSONObject)?.let { jsonString(it) } ?: ""
            return CompiledOutcome(XhttpProfile(uid, host, port, sni, path, security, publicKey, shortId, mode, extra, ip))
        }

        @JvmStatic
        fun newSessionIds(index: Int, createdAtMs: Long): SessionIds {
            // Two separate random UUIDs are used. userId is "u" plus the first 15 hex digits of
            // one, for 16 characters; secret is all 32 hex digits of the other.
            val userId = "u" + UUID.randomUUID().toString().replace("-", "").take(15)
            val secret = UUID.randomUUID().toString().replace("-", "")
            return SessionIds(createdAtMs, index, userId, secret)
        }

        // "neon_start" skips the 24 h backoff when both flags are set.
        @JvmStatic
        fun decideRefHint(
            evidence: RefEvidence,
            ackedValue: String?,
            terminalValue: String?,
            lastAttemptMs: Long,
            nowMs: Long,
            site: String,
            bypassAllowed: Boolean,
            bypassRequested: Boolean,
        ): RefHintAction {
            val value = evidence.value
            // Only present evidence with a value can lead to SEND. Present evidence with a null
            // value falls through to the status checks below.
            if (evidence.present && value != null) {
                // Already acked and terminal values are skipped before any backoff check, so these
                // two skips apply even on the bypass site.
                if (value == ackedValue) {
                    return RefHintAction.SKIP_ACKED
                }
                if (value == terminalValue) {
                    return RefHintAction.SKIP_TERMINAL
                }
                val elapsed = nowMs - lastAttemptMs
                val bypassBackoff = site == "neon_start" && bypassAllowed && bypassRequested
                // The window is 1 ms to 24 h after the last attempt, inclusive. An attempt exactly
                // 86400000 ms ago still backs off; one more millisecond sends. An elapsed time of
                // zero or less, for example after the clock moves back, sends.
                if (elapsed > 0L && elapsed <= 86400000L && !bypassBackoff) {
                    return RefHintAction.SKIP_BACKOFF
                }
                return RefHintAction.SEND
            }
            // Missing evidence is split: an "invalid_value" status gives SKIP_INVALID, everything
            // else SKIP_ABSENT.
            if (evidence.status == "invalid_value") {
                return RefHintAction.SKIP_INVALID
            }
            return RefHintAction.SKIP_ABSENT
        }

        @JvmStatic
        fun parseSnapshot(json: String): ProfileSnapshot? {
            // Blank input gives null without parsing.
            if (!json.isBlank()) {
                try {
                    // Index 0 means a stored profile without a uid comes back as "submarine-0".
                    // Parsing a dual profile here can also emit dualLog lines.
                    val parsed = parseSubmarineProfile(JSONObject(json), 0) as? ProfileAccepted
                    if (parsed != null) {
                        return parsed.profile
                    }
                } catch (e: Throwable) {
                }
            }
            return null
        }

        // Only a single JSON object of at most 2 MiB with nothing but whitespace after it.
        @JvmStatic
        fun parseStrictJsonObject(body: String): JSONObject? {
            try {
                // The limit is in UTF-16 characters, not bytes, and longer bodies give null
                // without being scanned.
                if (body.length <= 2097152) {
                    val scanner = JsonScanner()
                    scanner.text = body
                    scanner.skipWhitespace()
                    // The scanner must see an object start after leading whitespace and succeed in
                    // reading one complete value before org.json is run.
                    if (scanner.peekChar() == '{' && scanner.parseValue(0)) {
                        scanner.skipWhitespace()
                        // Only trailing whitespace may follow the value, so "{} x" or two
                        // concatenated objects give null.
                        if (scanner.index == body.length) {
                            return JSONObject(body)
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        @JvmStatic
        fun sendStatus(progress: SendProgress?, error: String?, fallbackRemaining: Int): SendStatus {
            // The fallback count is used only when no progress object exists.
            val remaining = progress?.remaining ?: fallbackRemaining
            return SendStatus(
                error == null && progress != null && remaining == 0,
                error ?: ("\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e ${progress?.sent ?: 0}" +
                    " \u0438\u0437 ${progress?.total ?: 0}; \u043e\u0441\u0442\u0430\u043b\u043e\u0441\u044c $remaining" +
                    if ((progress?.needsFix ?: 0) > 0) {
                        " \u00b7 \u0435\u0441\u0442\u044c \u043f\u0430\u043a\u0435\u0442\u044b, \u0442\u0440\u0435\u0431\u0443\u044e\u0449\u0438\u0435 \u0438\u0441\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f"
                    } else {
                        ""
                    }),
            )
        }

        @JvmStatic
        fun serializeSnapshot(snapshot: ProfileSnapshot): String {
            val json = JSONObject()
                .put("uid", snapshot.uid)
                .put("name", snapshot.name)
                .put("autoselect", snapshot.autoselect)
            // The when covers LegacyProfile and DualProfile; any other VpnCommand is serialized
            // with only uid, name and autoselect.
            when (val profile = snapshot.profile) {
                is LegacyProfile -> {
                    json.put("domain", profile.domain).put("h3", profile.h3)
                    val forcedIp = profile.forcedIp
                    // A null forced IP is left out rather than written as JSON null.
                    if (forcedIp != null) {
                        json.put("forced_ip", forcedIp)
                    }
                }
                is DualProfile -> {
                    val config = profile.config
                    val flags = config.flags
                    val dual = JSONObject()
                        .put("version", config.version)
                        .put("upload", JSONObject().put("sni", config.upload.sni).put("ip", config.upload.ip))
                        .put("download", JSONObject().put("sni", config.download.sni).put("ip", config.download.ip))
                        .put("path", config.path)
                        .put("min_post_interval_ms", config.minPostIntervalMs)
                        .put("uplink_pad", config.uplinkPad)
                        .put("downlink_resume", config.downlinkResume)
                    val xmux = config.xmux
                    if (xmux != null) {
                        // xmux is copied into its own nested object only when present.
                        dual.put("xmux", JSONObject(xmux))
                    }
                    if (config.downlinkMbb) {
                        dual.put("downlink_mbb", true)
                    }
                    // downlink_mbb_ms and uplink_pad_bytes are written only when they differ from
                    // 8500 and 640, which keeps stored text short for default values.
                    if (config.downlinkMbbMs != 8500) {
                        dual.put("downlink_mbb_ms", config.downlinkMbbMs)
                    }
                    val udpDownlinkPipe = flags.udpDownlinkPipe
                    // A null udpDownlinkPipe is left out so the unset state survives; writing
                    // false would lose it.
                    if (udpDownlinkPipe != null) {
                        dual.put("udp_downlink_pipe", udpDownlinkPipe)
                    }
                    if (flags.xudpDownlinkQueue) {
                        dual.put("xudp_downlink_queue", true)
                    }
                    if (flags.lanDiagBypass) {
                        dual.put("lan_diag_bypass", true)
                    }
                    if (flags.tuningOverride) {
                        dual.put("tuning_override", true)
                    }
                    if (config.uplinkPadBytes != 640) {
                        dual.put("uplink_pad_bytes", config.uplinkPadBytes)
                    }
                    val privateRouteBypass = flags.privateRouteBypass
                    if (privateRouteBypass != null) {
                        dual.put("private_route_bypass", privateRouteBypass)
                    }
                    json.put("dual", dual)
                    // android_downlink_resume goes at the top level of the snapshot, beside
                    // "dual", not inside it.
                    if (config.androidDownlinkResume) {
                        json.put("android_downlink_resume", true)
                    }
                }
            }
            return jsonString(json)
        }

        @JvmStatic
        fun formatPhysicalEvent(
            change: PhysicalEventKind,
            before: PhysicalIdentity?,
            after: PhysicalIdentity?,
            kind: String,
            eventId: Long?,
            generation: Long,
        ): String {
            // Only REAL_CHANGE counts as a change; it is written to both changed and moved.
            val changed = if (change == PhysicalEventKind.REAL_CHANGE) 1 else 0
            // Several fields repeat the same data (source and kind, old/new and before/after) so
            // lines stay readable by parsers that look for either key.
            return "PHYS_EVENT source=$kind semantic=${change.label} changed=$changed" +
                " old=${before?.describe ?: "none"} new=${after?.describe ?: "none"}" +
                " kind=$kind event_id=${eventId ?: "none"}" +
                " before=${before?.describe ?: "none"} after=${after?.describe ?: "none"}" +
                " audit_before=${before?.key ?: "none"} audit_after=${after?.key ?: "none"}" +
                " moved=$changed generation=$generation"
        }

        @JvmStatic
        fun installerOfRecord(context: Context): String {
            val appContext = context.applicationContext
            var installer: String? = null
            // getInstallSourceInfo exists from API 30. Below that the installer is not queried and
            // the result is "unknown".
            if (Build.VERSION.SDK_INT >= 30) {
                installer = runCatching {
                    // A lookup failure is treated the same as no installer recorded and gives
                    // "none".
                    appContext.packageManager.getInstallSourceInfo(appContext.packageName).installingPackageName
                }.getOrNull()
            }
            val packageName = appContext.packageName
            return when {
                Build.VERSION.SDK_INT < 30 -> "unknown"
                installer == null -> "none"
                // "self" means this app installed its own update; any other installer package
                // gives "other".
                installer == packageName -> "self"
                else -> "other"
            }
        }

        // Absolute path of printable ASCII without '#', at most 8192 characters.
        @JvmStatic
        fun isValidRequestPath(path: String): Boolean {
            // Only '!' through '~' are allowed, so spaces, control characters and non-ASCII fail.
            // '?' is allowed, so a query string passes. For example, "/a?b=1" is valid while "/a
            // b" and "/a#x" are not.
            if (path.startsWith('/') && path.length <= 8192) {
                for (ch in path) {
                    if (ch < '!' || ch >= '\u007f' || ch == '#') {
                        return false
                    }
                }
                return true
            }
            return false
        }

        @JvmStatic
        fun logDualAccepted(uid: String?, config: SubmarineDualConfig) {
            // Dual resume takes precedence over android resume in the label.
            val resume = if (config.downlinkResume) "dual" else if (config.androidDownlinkResume) "android" else "off"
            // Endpoint IPs are logged only as logTag hashes; the path is logged as is.
            val line = "submarine dual: accepted uid=${uid ?: "-"} path=${config.path}" +
                " upload=${logTag(config.upload.ip)} download=${logTag(config.download.ip)} resume=$resume"
            // With no dualLog set, the line is built and then dropped.
            dualLog?.invoke(line)
        }

        @JvmStatic
        fun logDualRejected(uid: String?, reason: RejectReason, expected: String?, got: String?) {
            // Ordinals 7 to 12 are the dual-config rejections with short log labels.
            val label = when (reason.ordinal) {
                // Both ordinals 7 and 9 share the "route" label.
                7, 9 -> "route"
                8 -> "version"
                10 -> "same-ip"
                11 -> "path"
                12 -> "min-post-interval"
                else -> reason.name.lowercase()
            }
            // Expected and got are each added only when non-null, so a reason without details
            // prints just the label.
            val details = buildString {
                if (expected != null) {
                    append(" expected=")
                    append(expected)
                }
                if (got != null) {
                    append(" got=")
                    append(got)
                }
            }
            val line = "submarine dual: rejected uid=${uid ?: "-"} reason=$label$details"
            dualLog?.invoke(line)
        }

        @JvmStatic
        fun tunMtuConfigLine(mtu: Int): String {
            // Only 1500 and 1160 are accepted; any other MTU throws IllegalArgumentException.
            require(mtu == 1500 || mtu == 1160) { "TUN MTU $mtu has no declared policy marker" }
            val policy = if (mtu == 1160) "single_value_packet_ceiling" else "baseline"
            require(mtu > 28) { "TUN MTU is too small for IPv4/UDP" }
            // 28 bytes are taken off for the IPv4 and UDP headers: 1500 gives 1472 and 1160 gives
            // 1132.
            return "VPNR_TUN_MTU_CONFIG mtu=$mtu max_ipv4_udp_payload=${mtu - 28}" +
                " gate48_delivered_ceiling=1141 policy=$policy"
        }

        @JvmStatic
        fun updateInstallResultLine(status: Int, versionCode: Int, message: String?): String {
            // Codes match PackageInstaller's STATUS constants from -1 to 8. Unknown codes are
            // logged as unknown_ followed by the number.
            val statusLabel = when (status) {
                -1 -> "pending_user_action"
                0 -> "success"
                1 -> "failure"
                2 -> "failure_blocked"
                3 -> "failure_aborted"
                4 -> "failure_invalid"
                5 -> "failure_conflict"
                6 -> "failure_storage"
                7 -> "failure_incompatible"
                8 -> "failure_timeout"
                else -> "unknown_$status"
            }
            // Runs of whitespace become a single underscore, so "Install failed\n code" logs as
            // Install_failed_code. Only the first 120 characters are kept, and an empty message
            // logs as "-".
            val cleaned = (message ?: "").trim().replace(Regex("\\s+"), "_")
            return "UPDATE_INSTALL_RESULT status=$statusLabel version=$versionCode installed=391" +
                " message=${if (cleaned.isEmpty()) "-" else cleaned.take(120)}"
        }

        @JvmStatic
        fun formatRuntimeId(runtimeGeneration: Long, recoveryEpisode: Long, phase: LifecyclePhase, owner: String): String =
            "RUNTIME_ID runtime_generation=$runtimeGeneration recovery_episode=$recoveryEpisode" +
                " phase=${phase.name.lowercase()} owner=$owner"

        @JvmStatic
        fun recoveryPhysicalPresentLine(presence: Presence): String {
            // The same source labels as describePresence, repeated here so this line does not
            // depend on that formatter.
            val source = when (presence.source) {
                PresenceSource.CALLBACK -> "callback"
                PresenceSource.ACTIVE -> "active"
                PresenceSource.ALL_NETWORKS -> "allNetworks"
                PresenceSource.NONE -> "none"
            }
            return "RECOVERY_PHYSICAL_PRESENT id=${presence.info?.id ?: "none"} source=$source"
        }

        @JvmStatic
        fun typedXhttpSelectedLine(profile: XhttpProfile): String =
            "TYPED_XHTTP_SELECTED uid=${profile.uid} endpoint=${profile.hostPort()} security=${profile.security}" +
                " path=${profile.path} sni=${profile.sni} mode=${profile.mode}"

        @JvmStatic
        fun refHintLine(site: String, action: RefHintAction, result: String, evidence: RefEvidence): String =
            "REF_HINT site=$site action=${action.label} result=$result present=${if (evidence.present) 1 else 0}" +
                " len=${evidence.value?.length ?: 0}"
    }
}
