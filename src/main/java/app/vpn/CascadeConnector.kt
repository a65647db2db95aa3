/*
 * Runs an automatic connect attempt that walks an ordered list of steps and stops at the first
 * server that connects and passes a check. run first joins the previous attempt and then checks
 * the subscription, the config and the VPN permission. It loads servers and filters them into
 * candidate lists for each step by transport, type, app list and user picks, then picks a step
 * order and a start index. The Hysteria, Reality and mobile steps ping and sort their candidates
 * and hand them to connectAndVerify, and the submarine steps use connectSubmarine. State is shared
 * through MainActivity fields such as isConnecting and connectionMode and through AppPrefs, which
 * keeps the name of the step that connected; if every step fails, the user gets either a network
 * wait or the bunker offer.
 */
package app.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every loop in this class checks scope.isActive between steps and between servers, so cancelling
 * scope stops the cascade at the next such check rather than in the middle of a connect.
 */
class CascadeConnector(
    private val scope: CoroutineScope,
    private val previousJob: Job?,
    private val activity: MainActivity,
    /** true: the cascade runs only the mobile x5 step (reality, then xhttp). */
    private val mobileOnly: Boolean
) {

    companion object {

        /** Servers without an app list are allowed; otherwise the list must contain "vpnr". */
        private fun allowsVpnrApp(u: ServerInfo): Boolean {
            val ids = u.apps
            return ids == null || ids.contains("vpnr")
        }

        /** Pings the servers, logs each result and returns the reachable ones, fastest first. */
        private suspend fun pingSortServers(
            activity: MainActivity,
            list: List<ServerInfo>,
        ): List<ServerInfo> {
            if (list.isEmpty()) return emptyList()
            // All pings run one after another inside a single IO context, so the total wait is the
            // sum of the individual pings; a negative value means the server did not answer.
            val raw = withContext(Dispatchers.IO) { list.map { it to pingServer(activity, it) } }
            raw.forEach { (u, p) ->
                if (p >= 0) DebugLogger.logInfo("cascade ping ✓ ${u.name} (${p}ms)") else DebugLogger.logDebug("cascade ping ✗ ${u.name}")
            }
            // Example: pings A=120, B=-1, C=40 give [C, A], with B dropped. sortedBy is stable, so
            // servers with equal pings keep their list order.
            return raw.filter { it.second >= 0 }.sortedBy { it.second }.map { it.first }
        }

        /** Remembers the cascade step that has just connected, together with the time. */
        private fun saveStepIndex(step: String) {
            // run later reads a remembered step name and time from prefs to choose where to start,
            // so both values are written together and only after a verified connect.
            AppPrefs.setLastCascadeStep(step)
            AppPrefs.setLastCascadeStepAt(System.currentTimeMillis())
        }

        /** With customized picks a server must be in the user's set, by host:port or by its id. */
        fun isUserSelected(customized: Boolean, allowed: Set<String>, u: ServerInfo): Boolean =
            !customized || allowed.contains("${u.host}:${u.port}") || (u.uid?.let { allowed.contains(it) } == true)
    }

    suspend fun run() {
        // Let the previous attempt finish before starting a new one
        try {
            // cancelAndJoin suspends until the earlier job has finished its cleanup, so two
            // attempts never drive the activity at once. Any exception is swallowed, including
            // cancellation of this coroutine itself, which the isActive check below then catches.
            previousJob?.cancelAndJoin()
        } catch (ignored: Exception) {
        }
        if (!scope.isActive) return

        // Guard: require enabled subscription (before any UI changes)
        if (!activity.isSubscriptionActive()) return

        // A config already held in the session is reused without a network call; only when none is
        // held is it fetched with the auth token. Any non-success result is read as a ConfigError
        // for its message.
        val cachedCfg = AppState.session?.current
        val config = if (cachedCfg != null) ConfigSuccess(cachedCfg) else AppState.fetchConfig(activity, activity.authToken())
        if (config !is ConfigSuccess) {
            DebugLogger.logError("connectAutoSelect BLOCKED: ${(config as ConfigError).message}")
            activity.isConnecting = false
            activity.setStatusText("Ошибка конфигурации")
            return
        }

        activity.applyConfig(config.accepted)

        // The UI switches to connecting only after the config is applied. Returns before this
        // point leave the connect UI untouched, apart from the config error text.
        activity.isConnecting = true
        activity.updateConnectionUi(connecting = true)
        activity.prepareForConnect()
        activity.showCancelButton()

        // VPN permission is missing: ask for it and stop here
        val vpnIntent = VpnService.prepare(activity)
        if (vpnIntent != null) {
            activity.pendingVpnPermission = true
            activity.runOnUiThread { activity.launchVpnPermission(vpnIntent) }
            return
        }

        DebugLogger.logInfo("connectAutoSelect: starting 5-step cascade Hysteria → Reality VPN → Submarine → Mobile x5 → Bunker")

        // Load servers, falling back to the cached list
        if (activity.servers.isEmpty()) {
            activity.setStatusText("Загрузка серверов...")
            withContext(Dispatchers.IO) { activity.loadServers() }
            if (activity.servers.isEmpty()) {
                val cachedJson = AppPrefs.allServersJson
                if (cachedJson.length > 0) activity.servers = MainActivity.parseServers(cachedJson)
            }
        }

        // With no servers at all, connecting ends and the bunker offer is shown with its SSL flag
        // false.
        if (activity.servers.isEmpty()) {
            activity.isConnecting = false
            activity.updateConnectionUi()
            activity.showBunkerOffer(false)
            return
        }

        // User's autoselect picks; without customization every server is allowed
        val asCustomized = AppPrefs.prefs.getBoolean("user_autoselect_customized", false)
        // The picks are a JSON array of strings. Malformed JSON, or a missing value while
        // customized is true, yields an empty set, and isUserSelected then rejects every server.
        val asJson = if (asCustomized) AppPrefs.prefs.getString("user_autoselect_servers", "") ?: "" else ""
        val asUserSet = if (asJson.isNotEmpty()) {
            try { val arr = JSONArray(asJson); (0 until arr.length()).map { arr.getString(it) }.toSet() }
            catch (e: Exception) { emptySet() }
        } else emptySet()

        // In mobileOnly mode the Hysteria and Reality lists stay empty; the step list below holds
        // only the mobile step anyway.
        val asHysteria = if (mobileOnly) emptyList() else activity.servers.filter { it.transport == "hysteria2" && it.type == "vpn" && allowsVpnrApp(it) && isUserSelected(asCustomized, asUserSet, it) }

        val asVpn = if (mobileOnly) emptyList() else activity.servers.filter { it.transport == "reality" && it.type == "vpn" && allowsVpnrApp(it) && isUserSelected(asCustomized, asUserSet, it) }

        // No gigabytes left: mobile x5 servers are not candidates
        val noGigabytes = AppPrefs.remainingGb <= 0f
        // A remaining balance of zero or below empties both x5 lists, so the mobile step finds no
        // servers. The warning is shown only while dataWarningShown is false.
        val asX5Reality = if (noGigabytes) emptyList() else activity.servers.filter { it.type == "x5" && it.transport == "reality" && allowsVpnrApp(it) && isUserSelected(asCustomized, asUserSet, it) }

        val asX5Xhttp = if (noGigabytes) emptyList() else activity.servers.filter { it.type == "x5" && it.transport == "xhttp" && allowsVpnrApp(it) && isUserSelected(asCustomized, asUserSet, it) }
        if (noGigabytes) { DebugLogger.logInfo("connectAutoSelect: 0 GB left -> x5 mobile servers excluded (need gigabytes)"); if (!activity.dataWarningShown) activity.runOnUiThread { activity.showMobileUnavailableIfNoData() } }

        val allowSubmarineH2 = !mobileOnly
        val allowSubmarineH3 = !mobileOnly
        // The submarine steps need both a linked device and a non-empty device UUID; without them
        // those steps return false at once.
        val hasDeviceUuid = AppPrefs.isLinked() && AppPrefs.deviceUuid.length > 0

        DebugLogger.logInfo("connectAutoSelect: candidates hy=${asHysteria.size} vpn=${asVpn.size} x5_reality=${asX5Reality.size} x5_xhttp=${asX5Xhttp.size} submarine=${if (hasDeviceUuid) "$allowSubmarineH2/$allowSubmarineH3" else "no-uuid"}")

        // Off Wi-Fi, a step that succeeded within the last 10 minutes is where the cascade starts
        val nowMs = System.currentTimeMillis()
        // If no time was stored, the default 0 makes the age equal to the current time, far beyond
        // the window, so no step is reused. Example: a step saved 5 minutes ago has age 300000 ms,
        // which is inside the 600000 ms window. A negative age, from a clock moved back, is
        // rejected, and on Wi-Fi the remembered step is never used.
        val lastStepAgeMs = nowMs - AppPrefs.prefs.getLong("last_cascade_step_at", 0L)
        val cachedStepName = if (!activity.isOnWifi() && 0L <= lastStepAgeMs && lastStepAgeMs <= 600_000L) {
            AppPrefs.prefs.getString("last_cascade_step", "") ?: ""
        } else ""
        // mobileOnly gives only the mobile step. Always-whitelist mode off Wi-Fi gives
        // submarine_h2 then mobile. Every other case gives the full four-step order.
        val steps = if (mobileOnly) {
            listOf("mobile")
        } else if (AppPrefs.isAlwaysWhitelistMode && activity.isOnWifi()) {
            listOf("hysteria", "reality", "submarine_h2", "mobile")
        } else if (AppPrefs.isAlwaysWhitelistMode) {
            listOf("submarine_h2", "mobile")
        } else {
            listOf("hysteria", "reality", "submarine_h2", "mobile")
        }
        DebugLogger.logInfo("connectAutoSelect: cascade order = $steps (alwaysWhitelist=${AppPrefs.isAlwaysWhitelistMode}, wifi=${activity.isOnWifi()})")
        // A remembered name that is not in this order gives -1 and so a start of 0. Example:
        // "mobile" with the full order gives index 3, so Hysteria, Reality and submarine are not
        // tried in this run, even if mobile fails.
        var startIndex = steps.indexOf(cachedStepName)
        if (startIndex < 0) startIndex = 0
        if (cachedStepName.length > 0 && startIndex > 0) DebugLogger.logInfo("connectAutoSelect: trust-cache start from step '$cachedStepName' (age=${lastStepAgeMs / 1000}s)")
        DebugLogger.logInfo("connectAutoSelect: cascade order = $steps (start idx $startIndex)")
        var step = startIndex
        while (step < steps.size) {
            if (!scope.isActive) return
            // No network: give it 700ms to come back before waiting quietly for it
            if ((activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork == null) {
                delay(700)
                if (!scope.isActive) return
                if ((activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork == null) {
                    DebugLogger.logInfo("connectAutoSelect: физсети нет (мид-каскад, подтв. 700мс) -> тихое ожидание сети")
                    activity.isConnecting = false
                    activity.waitForNetwork()
                    return
                }
                DebugLogger.logInfo("connectAutoSelect: сеть вернулась за 700мс (транзиент хендовера) -> каскад продолжаем")
            }
            val idx = step
            val stepName = steps[idx]
            // Each branch yields true only when one of its servers connected and was verified, and
            // saves its step name only in that case.
            val success = when (stepName) {
                "hysteria" -> { activity.setStatusText("⚡ Hysteria..."); val hy = pingSortServers(activity, asHysteria); var ok = false; for (u in hy) { if (!scope.isActive) break; if (connectAndVerify(scope, activity, u, "Hysteria")) { saveStepIndex("hysteria"); ok = true; break } }; ok }
                "mobile" -> { activity.setStatusText("📶 Пинг Мобильных Reality..."); val r = pingSortServers(activity, asX5Reality); var ok = false; kotlin.run { for (u in r.take(3)) { if (!scope.isActive) return@run; if (connectAndVerify(scope, activity, u, "Mobile Reality")) { ok = true; return@run } }; activity.setStatusText("📶 Пинг Мобильных XHTTP..."); val x = pingSortServers(activity, asX5Xhttp); for (u in x.take(2)) { if (!scope.isActive) return@run; if (connectAndVerify(scope, activity, u, "Mobile XHTTP")) { ok = true; return@run } } }; if (ok) saveStepIndex("mobile"); ok }
                "reality" -> { activity.setStatusText("🔒 Пинг VPN Reality..."); val r = pingSortServers(activity, asVpn); var ok = false; for (u in r) { if (!scope.isActive) break; if (connectAndVerify(scope, activity, u, "Reality VPN")) { saveStepIndex("reality"); ok = true; break } }; ok }
                "submarine_h2", "submarine_h3" -> { val wantH3 = stepName == "submarine_h3"; if (!hasDeviceUuid || !(allowSubmarineH2 || allowSubmarineH3)) { if (!hasDeviceUuid && stepName == "submarine_h3") { DebugLogger.logWarn("cascade: skipping Submarine - no device UUID") }; false } else { val boats = activity.submarineServers.filter { it.config.enabled && it.config.isH3() == wantH3 }; var ok = false; for (d in boats) { if (!scope.isActive) break; if (connectSubmarine(scope, activity, d)) { saveStepIndex(if (d.config.isH3()) "submarine_h3" else "submarine_h2"); ok = true; break } }; ok } }
                else -> { DebugLogger.logWarn("cascade: unknown step '$stepName' - skipped"); false }
            }
            // On success the state set by the connect method stays as it is, and the cascade ends.
            if (success) return
            step++
        }

        // All steps failed
        if (!scope.isActive) return
        // The remembered step is cleared so that a later run does not start from a step that just
        // failed.
        AppPrefs.setLastCascadeStep("")
        AppPrefs.setLastCascadeStepAt(0L)
        activity.isConnecting = false
        // With no network left, all failures are treated as a network loss: the bunker offer is
        // not shown and a quiet wait starts instead.
        if ((activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork == null) {
            DebugLogger.logInfo("cascade: все шаги без успеха И сети нет -> тихое ожидание сети (recovery), без бункера")
            activity.waitForNetwork()
            return
        }
        activity.updateConnectionUi()
        // The SSL flag is set only when the last error text contains "SSLHandshake" or
        // "SSLProtocol"; a null error counts as empty.
        val sslError = activity.lastError.orEmpty().contains("SSLHandshake") || activity.lastError.orEmpty().contains("SSLProtocol")
        DebugLogger.logInfo("cascade: all 4 steps failed (ssl=$sslError), offering bunker+logs")
        activity.showBunkerOffer(sslError)
    }

    /**
     * Tries one server. It starts Hysteria or Xray by transport, waits, probes on IO and commits
     * the connected state only if the attempt is still wanted. It returns true only after that
     * commit.
     */
    private suspend fun connectAndVerify(scope: CoroutineScope, activity: MainActivity, u: ServerInfo, label: String): Boolean {
        if (!scope.isActive) return false
        // Skip servers that already failed
        val sh = u.uid; if (sh != null && sh in activity.failedServerIds) { return false }
        DebugLogger.logInfo("cascade [$label]: trying ${u.name} (${u.transport}/${u.type})")
        activity.setStatusText("Подключение: ${u.name}...")
        activity.setConnectionTitle("Подключение: ${u.name}...")

        val isHysteria = u.transport == "hysteria2"
        if (isHysteria) activity.connectHysteria(u) else activity.connectXray(u)

        activity.setStatusText("Проверка: ${u.name}...")
        // The 2-second pause gives the tunnel time to come up before the probe runs.
        delay(2000)

        val result = withContext(Dispatchers.IO) { probeConnection() }
        DebugLogger.logInfo("cascade [$label]: probe ${result.describe()}")

        // Nothing is committed if the attempt was cancelled or the VPN was switched off during the probe
        if (scope.isActive && AppPrefs.vpnUserWantsOn) {
            if (result.success) {
                activity.setCurrentServer(u)
                val isReality = u.transport == "reality" && u.type == "vpn"
                // Example: hysteria2 gives HYSTERIA, reality with type vpn gives VPN_REALITY, and
                // everything else, x5 Reality servers included, gives XHTTP.
                activity.connectionMode = when {
                    isHysteria -> ConnectionMode.HYSTERIA
                    isReality  -> ConnectionMode.VPN_REALITY
                    else       -> ConnectionMode.XHTTP
                }
                activity.realityVpnActive = isReality; activity.isConnected = true; activity.isConnecting = false
                AppPrefs.setLastWorkingServerHost("${u.host}:${u.port}")
                // Locale.US keeps the stamp in ASCII digits in the yyyy-MM-dd pattern, whatever
                // the device locale.
                val dayStamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                AppPrefs.prefs.edit().putString("last_autoselect_date", dayStamp).apply()
                activity.setConnectionTitle(when {
                    isHysteria -> "⚡ Hysteria"
                    isReality -> "VPN подключено"
                    else -> u.name
                })
                activity.updateConnectionUi(connected = true)
                activity.refreshConnectedUi()
                activity.onConnectionEstablished()
                com.soltanex.VpnTileService.updateTile(activity)
                // The reported label differs from connectionMode: x5 Reality reports "x5_reality",
                // any xhttp server reports "xhttp", and every other non-Hysteria server reports
                // "reality".
                val effectiveTransport = when { isHysteria -> "hysteria"; u.type == "x5" && u.transport == "reality" -> "x5_reality"; u.transport == "xhttp" -> "xhttp"; else -> "reality" }
                activity.reportConnected(effectiveTransport, u.uid)
                DebugLogger.logInfo("cascade [$label]: ✓ ${u.name} verified, connected")
                return true
            } else {
                DebugLogger.logWarn("cascade [$label]: ✗ ${u.name} verification failed")
                // The uid goes to markServerFailed; the check at the top of this method skips any
                // uid found in failedServerIds.
                activity.markServerFailed(u.uid, "cascade_verify")
                activity.stopVpn(false)
                activity.setStatusText("✗ ${u.name}")
                // The 600 ms pause after stopping comes before the caller moves on to the next
                // server.
                delay(600)
                return false
            }
        }
        DebugLogger.logWarn("cascade [$label]: OFF во время пробы -> обрыв, НЕ коммитим connected")
        return false
    }

    /**
     * Starts a submarine server through MyVpnService (TUN, xray, HEV) and verifies the connection.
     */
    private suspend fun connectSubmarine(scope: CoroutineScope, activity: MainActivity, server: SubmarineServer): Boolean {
        val d = server.config
        if (!scope.isActive) return false
        // A boat without a numeric address is skipped before any service is started.
        if (!activity.hasNumericAddress(server)) { DebugLogger.logWarn("cascade [Submarine ${d.name}]: лодка без числового адреса → пропуск (auto)"); return false }
        val name = d.name
        val h3tag = if (d.isH3()) " 3.0" else ""
        DebugLogger.logInfo("cascade [Submarine $name]: starting (${d.endpoint()})")
        activity.setStatusText("\ud83d\udea4 Подводная лодка$h3tag...")
        activity.setConnectionTitle("\ud83d\udea4 Подводная лодка$h3tag...")
        try {
            val endpoint = d.endpoint()
            // Direct mode needs no address; otherwise a forced POP is used, or the endpoint is resolved
            var preResolved = d.forcedPop()
            // DirectMode always passes a null address. Otherwise a forced POP wins, and only
            // without one is the endpoint resolved on IO.
            if (d.mode is DirectMode) {
                preResolved = null
            } else if (preResolved != null) {
                DebugLogger.logInfo("cascade [Submarine $name]: using forced POP $preResolved")
            } else {
                preResolved = withContext(Dispatchers.IO) { resolveHost(endpoint) }
            }
            // Only Legacy mode gives up on a failed resolve; other modes go on with a null
            // address.
            if (d.mode is Legacy && preResolved == null) { DebugLogger.logWarn("cascade [Submarine $name]: DNS resolve failed (no fallback)"); return false }
            // The three service intents must go in this order: start the VPN in submarine mode,
            // then Xray with the address and snapshot, then HEV. The 500, 2000 and 500 ms pauses
            // give each stage time to start.
            val vpnIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_VPN"
                putExtra("vpn_mode", false)
                putExtra("submarine_mode", true)
                putExtra("submarine_runtime_snapshot", ProtocolUtils.serializeSnapshot(server.snapshot))
            }
            activity.startVpnService(vpnIntent)
            delay(500)
            val intent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_SUBMARINE_XRAY"
                putExtra("submarine_resolved_ip", preResolved)
                putExtra("submarine_runtime_snapshot", ProtocolUtils.serializeSnapshot(server.snapshot))
            }
            activity.startVpnService(intent)
            delay(2000)
            val hevIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_HEV"
                putExtra("sfu_mode", false)
            }
            activity.startVpnService(hevIntent)
            delay(500)
            // The mode is set before the check, and with the extra 3000 ms pause the total wait
            // before verifyConnection is 6000 ms.
            activity.connectionMode = ConnectionMode.SUBMARINE
            delay(3000)
            if (activity.verifyConnection("Submarine $name")) {
                activity.isConnected = true
                activity.isConnecting = false
                AppPrefs.prefs.edit().putString("last_submarine_host", d.host).apply()
                activity.setConnectionTitle("\ud83d\udea4 Подводная лодка$h3tag")
                activity.updateConnectionUi(connected = true)
                activity.refreshConnectedUi()
                activity.onConnectionEstablished()
                com.soltanex.VpnTileService.updateTile(activity)
                // The submarine reports its own name as the transport label and no server id.
                activity.reportConnected(d.name, null)
                DebugLogger.logInfo("cascade [Submarine $name]: ✓ connected")
                return true
            }
            DebugLogger.logWarn("cascade [Submarine $name]: ✗ verification failed")
            // The mode is reset before stopVpn, so a failed boat does not leave SUBMARINE set for
            // the next step.
            activity.connectionMode = ConnectionMode.NONE
            activity.stopVpn(false)
            delay(500)
            return false
        } catch (e: Exception) {
            DebugLogger.logError("cascade [Submarine $name]: error: ${e.message}")
            // As on a failed verification, the mode is reset before stopping. Cleanup failures
            // are swallowed so that the attempt still returns false.
            activity.connectionMode = ConnectionMode.NONE
            try { activity.stopVpn(false) } catch (ignored: Exception) { }
            return false
        }
    }

}
