/*
 * Runs one connect attempt for a config result. A ConfigError resets the connection state and
 * reports it. A ConfigSuccess applies the accepted config, then requires a device UUID and either
 * an active subscription or a manual Bunker pick; an expired subscription with traffic left falls
 * back to a mobile-only cascade. Manual picks are tried against several sources in a fixed order,
 * and the first match launches a transport, asks for VPN consent, or ends in an error state with a
 * toast. Auto-select tries an optimistic tier connect before the cascade, and every result is a
 * side effect on the shared activity.
 */
package app.vpn

import android.app.AlertDialog
import android.net.VpnService
import android.os.Process
import android.widget.Toast
import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import app.logging.ErrorLog

class ConnectRoutine(private val activity: MainActivity, private val state: ConfigResult) {
    suspend fun start() {
        // Cleared on every path, both config branches included, before any check can return early.
        this.activity.connectPending = false
        // Binding the property to a local lets each branch read accepted or message on the
        // smart-cast type.
        when (val state = this.state) {
            is ConfigSuccess -> {
                // The accepted config is applied before the UUID and subscription checks, so it
                // takes effect even when the connect is then blocked.
                this.activity.applyRuntimeConfig(state.accepted)
                DebugLogger.logInfo("connect(): smart mode selection, network=" + (if (this.activity.isOnWifi()) "WiFi" else "Cellular"))
                // Compared with 0, the primary user's id; any other value only logs and warns, and
                // the connect still goes on.
                val userHandle = Process.myUserHandle().hashCode()
                if (userHandle != 0) {
                    DebugLogger.logWarn("connect(): Running in work profile/Secure Folder (user=" + userHandle + ")")
                    // Every toast and dialog in this routine is skipped when the activity is
                    // headless, while the logging still happens.
                    if (!this.activity.headless) {
                        Toast.makeText(this.activity, "Внимание: VPN работает только для приложений в этом профиле", Toast.LENGTH_LONG).show()
                    }
                }
                // A missing device UUID blocks every route, Bunker included, and needs no state
                // reset because isConnecting was never raised.
                if (AppPrefs.deviceUuid.length == 0) {
                    DebugLogger.logWarn("connect(): blocked - no UUID")
                    if (!this.activity.headless) {
                        Toast.makeText(this.activity, "Нет UUID устройства. Привяжите через Telegram или QR", Toast.LENGTH_LONG).show()
                    }
                } else if (!AppPrefs.isAutoSelectServer && AppPrefs.selectedServerUid == "bunker" || MainActivity.isSubscriptionActive()) {
                    // A manual Bunker selection is allowed without an active subscription
                    this.activity.isConnecting = true
                    // From here on, each failing exit undoes this by clearing isConnecting and
                    // calling setConnectionState with 2 in place of 1.
                    MainActivity.setConnectionState(this.activity, false, true, 1)
                    this.activity.markVpnWanted()
                    // Manual mode checks submarine candidates, quarantine, the submarine servers
                    // JSON, Bunker, routed accepted servers and then cached links, in that order;
                    // the first hit returns.
                    if (!AppPrefs.isAutoSelectServer) {
                        val uid = AppPrefs.selectedServerUid
                        // Candidates are matched by exact profile uid and win over every later
                        // check, Bunker included.
                        val serverOption = this.activity.candidateList.firstOrNull { it.profile.uid == uid }
                        if (serverOption != null) {
                            DebugLogger.logInfo("connect(): manual select Submarine (uid=" + uid + ")")
                            // prepare returns a consent Intent when the user has not yet approved
                            // this app as a VPN, or null when it is already approved.
                            val prepareFor = VpnService.prepare(this.activity)
                            DebugLogger.logInfo("launchSubmarine(): VpnService.prepare() = " + (if (prepareFor != null) "needs permission" else "already approved"))
                            // On the consent path the serialized profile is parked in
                            // pendingSubmarineConfig, submarinePermissionPending is set and
                            // pendingConfig is cleared; this routine then returns without starting
                            // the tunnel.
                            if (prepareFor != null) {
                                this.activity.pendingConfig = null
                                this.activity.submarinePermissionPending = true
                                this.activity.pendingSubmarineConfig = ProtocolUtils.serializeSnapshot(serverOption.profile)
                                this.activity.activityLauncher.launch(prepareFor)
                            } else {
                                this.activity.launchSubmarine(serverOption)
                            }
                            return
                        }
                        // Reached only when no candidate matched; a uid found among the session's
                        // quarantined items fails, with its code logged.
                        val verifiedQuarantine = AppState.session?.current?.quarantinedItems?.firstOrNull { it.uid == uid }
                        if (verifiedQuarantine != null) {
                            DebugLogger.logError("connect(): selected profile quarantined code=" + verifiedQuarantine.code.name)
                            this.activity.isConnecting = false
                            MainActivity.setConnectionState(this.activity, false, false, 2)
                            if (!this.activity.headless) {
                                Toast.makeText(this.activity, "Профиль сервера повреждён", Toast.LENGTH_LONG).show()
                            }
                            return
                        }
                        // The uid is listed in the servers JSON, yet no candidate was built from it
                        val serversJson = this.activity.submarineServersJson
                        // Any parse failure counts as not listed, and elements that are not
                        // objects, or whose uid is not a string, never match; for example
                        // [{"uid":"a"}] with uid a gives true and leads to the error exit below.
                        val dualProfileListed = try {
                            val array = JSONArray(serversJson)
                            (0 until array.length()).any { index ->
                                (array.optJSONObject(index)?.opt("uid") as? String) == uid
                            }
                        } catch (e: Throwable) {
                            false
                        }
                        if (dualProfileListed) {
                            DebugLogger.logError("connect(): selected Dual profile is invalid; legacy XHTTP fallback blocked (uid=" + uid + ")")
                            this.activity.isConnecting = false
                            MainActivity.setConnectionState(this.activity, false, false, 2)
                            if (!this.activity.headless) {
                                Toast.makeText(this.activity, "Профиль Подлодки повреждён", Toast.LENGTH_LONG).show()
                            }
                            return
                        }
                        // Bunker is handled only after the candidate, quarantine and JSON checks,
                        // so a candidate with uid bunker takes the Submarine path instead.
                        if (uid == "bunker") {
                            DebugLogger.logInfo("connect(): manual select Bunker")
                            // The direct path and the dialog's skip button both go through this
                            // one permission request.
                            val launchBunker = { this.activity.requestVpnPermission() }
                            // With a stored VK token, the permission request is made at once.
                            if (AppPrefs.bunkerVkToken.length > 0) {
                                launchBunker.invoke()
                            } else {
                                AppPrefs.prefs.getBoolean("bunker_vk_auth_suggested", false)
                                // A headless run cannot show a dialog, so it requests permission
                                // without suggesting VK.
                                if (this.activity.headless) {
                                    launchBunker.invoke()
                                } else {
                                    // The flag is saved before the dialog shows; the dialog cannot
                                    // be dismissed, so the user must either start VK sign-in or
                                    // skip to the permission request.
                                    AppPrefs.prefs.edit().putBoolean("bunker_vk_auth_suggested", true).apply()
                                    AlertDialog.Builder(this.activity).setTitle("Авторизация VK").setMessage("Для стабильной работы Бункера рекомендуем авторизоваться через VK.\n\nЭто позволит подключаться без капчи и значительно ускорит подключение.").setPositiveButton("Войти через VK", { _, _ -> this.activity.startVkOAuth() }).setNegativeButton("Пропустить", { _, _ -> launchBunker() }).setCancelable(false).show()
                                }
                            }
                            return
                        }
                        // The uid is looked up across the app servers JSON and the submarine
                        // servers JSON; AmbiguousMatch and MissingUid skip to the error at the end
                        // of this block.
                        val route = ServerRouting.resolveRoute(MainActivity.appServersJson(), this.activity.submarineServersJson, uid)
                        if (!(route is AmbiguousMatch || route is MissingUid)) {
                            // With no matched uid, the selected uid is used as it is.
                            val routedUid = route.matchedUid() ?: uid
                            // Accepted servers are searched by uid first and then by host, so a
                            // routed value equal to a server's host still finds it; an empty value
                            // finds nothing.
                            val serverInfo = if (routedUid.length > 0) {
                                this.activity.acceptedServers.firstOrNull { it.uid == routedUid }
                                    ?: this.activity.acceptedServers.firstOrNull { it.host == routedUid }
                            } else {
                                null
                            }
                            if (serverInfo != null) {
                                DebugLogger.logInfo("connect(): manual select " + serverInfo.name + " (" + serverInfo.transport + ")")
                                this.activity.setActiveConfig(serverInfo)
                                val transport = serverInfo.transport
                                val port = serverInfo.port
                                val host = serverInfo.host
                                // Any transport string other than the three named ones goes to
                                // launchXhttpConnection.
                                when (transport) {
                                    "hysteria2" -> {
                                        DebugLogger.logInfo("startHysteriaVpn(): starting Hysteria to " + serverInfo.name + " (" + host + ":" + port + ")")
                                        // The Hysteria start runs in a new Main-dispatcher
                                        // coroutine kept in cascadeJob, and start() does not wait
                                        // for it.
                                        this.activity.cascadeJob = CoroutineScope(Dispatchers.Main).launch {
                                            startHysteriaVpn(this@ConnectRoutine.activity, serverInfo)
                                        }
                                    }
                                    "reality" -> {
                                        val name = serverInfo.name
                                        val serverHost = serverInfo.host
                                        val serverPort = serverInfo.port
                                        val sni = serverInfo.sni
                                        // A missing pbk or sid is passed on as an empty string.
                                        val pbk = serverInfo.pbk ?: ""
                                        val sid = serverInfo.sid ?: ""
                                        this.activity.connectVpn(VpnServerInfo(name, serverHost, serverPort, sni, pbk, sid))
                                    }
                                    "xhttp" -> {
                                        // The address is the trimmed uid, or host:port when the
                                        // uid is null or blank; for example, a uid of " " with
                                        // port 443 gives host:443.
                                        val trimmedUid = (serverInfo.uid ?: "").trim().toString()
                                        val address = if (trimmedUid.length == 0) host + ":" + port else trimmedUid
                                        when (val selected = ProtocolUtils.resolveXhttpServer(MainActivity.appServersJson(), address)) {
                                            is CompiledOutcome -> {
                                                val profile = selected.profile
                                                DebugLogger.logInfo(ProtocolUtils.typedXhttpSelectedLine(profile))
                                                val prepareFor = VpnService.prepare(this.activity)
                                                DebugLogger.logInfo("launchTypedXhttp(): VpnService.prepare() = " + (if (prepareFor != null) "needs permission" else "already approved"))
                                                // Same consent split as for Submarine, but here the
                                                // profile is parked in pendingXhttpProfile.
                                                if (prepareFor != null) {
                                                    this.activity.pendingConfig = null
                                                    this.activity.pendingXhttpProfile = profile
                                                    this.activity.activityLauncher.launch(prepareFor)
                                                } else {
                                                    this.activity.startTypedXhttpVpn(profile)
                                                }
                                            }
                                            is RefusedOutcome -> {
                                                // A refusal resets the connecting state here, and
                                                // the shared return below then ends start().
                                                DebugLogger.logError(ProtocolUtils.typedXhttpBlockedLine(selected.uid, selected.reason))
                                                this.activity.isConnecting = false
                                                MainActivity.setConnectionState(this.activity, false, false, 2)
                                                if (!this.activity.headless) {
                                                    Toast.makeText(this.activity, "Профиль XHTTP отсутствует в принятой конфигурации", Toast.LENGTH_LONG).show()
                                                }
                                            }
                                        }
                                    }
                                    else -> this.activity.launchXhttpConnection()
                                }
                                // Every transport branch ends the routine here, whether it
                                // launched or refused.
                                return
                            }
                            // A Resolved route whose target is not among the accepted servers is
                            // an error; other route kinds fall through to the cached-link
                            // fallback.
                            if (route is Resolved) {
                                DebugLogger.logError("MANUAL_SELECTION_UNPARSED uid=" + routedUid + " config=" + MainActivity.configHash().take(12) + " action=ask_user")
                                this.activity.isConnecting = false
                                MainActivity.setConnectionState(this.activity, false, false, 2)
                                if (!this.activity.headless) {
                                    Toast.makeText(this.activity, "Сервер отсутствует в принятой конфигурации", Toast.LENGTH_LONG).show()
                                }
                                return
                            }
                            // The fallback runs only with an active subscription. If cachedLinks
                            // is empty it is rebuilt from the stored servers JSON, and an empty
                            // string, an empty parse result or a parse exception each switch it
                            // off.
                            var serversLoaded = MainActivity.isSubscriptionActive()
                            if (serversLoaded && this.activity.cachedLinks.isEmpty()) {
                                val vpnServersJson = AppPrefs.vpnServersJson
                                if (vpnServersJson.length == 0) {
                                    serversLoaded = false
                                } else {
                                    try {
                                        val parsedLinks = MainActivity.parseVpnServers(vpnServersJson)
                                        if (parsedLinks.isEmpty()) {
                                            serversLoaded = false
                                        } else {
                                            this.activity.cachedLinks = parsedLinks
                                            DebugLogger.logInfo("ensureVpnServersLoaded: rebuilt " + parsedLinks.size + " servers from cache")
                                        }
                                    } catch (e: Exception) {
                                        ErrorLog.log(e, StringBuilder("ensureVpnServersLoaded: parse failed - "), DebugLogger)
                                        serversLoaded = false
                                    }
                                }
                            }
                            if (serversLoaded) {
                                // -1 is the default when no index was saved. The bounds check
                                // leaves coerceIn to matter only for other negative values: with 3
                                // links, index 2 picks the third, 3 falls to XHTTP, and -2 is
                                // clamped to the first.
                                val index = AppPrefs.prefs.getInt("selected_server_index", -1)
                                if (index != -1 && !this.activity.cachedLinks.isEmpty() && index < this.activity.cachedLinks.size) {
                                    val srv = this.activity.cachedLinks[index.coerceIn(0, this.activity.cachedLinks.size - 1)]
                                    DebugLogger.logInfo("connect(): manual select, server " + srv.host + ":" + srv.port)
                                    this.activity.connectVpn(srv)
                                    return
                                }
                                // A saved index that is missing or out of range still connects,
                                // through XHTTP.
                                DebugLogger.logInfo("connect(): manual select XHTTP (index=" + index + ")")
                                this.activity.launchXhttpConnection()
                                return
                            }
                            // Reached when the subscription is no longer active or no links could
                            // be loaded.
                            DebugLogger.logFailure("connect(): no accepted server for manual selection", null)
                            this.activity.isConnecting = false
                            MainActivity.setConnectionState(this.activity, false, false, 2)
                            if (!this.activity.headless) {
                                Toast.makeText(this.activity, "Сервер отсутствует в принятой конфигурации", Toast.LENGTH_LONG).show()
                            }
                            return
                        }
                        // Reached only for AmbiguousMatch or MissingUid; the message carries the
                        // match count or just the uid, plus the config hash.
                        DebugLogger.logError(if (route is AmbiguousMatch) ServerRouting.ambiguousSelectionMessage(uid, route.matches.size, MainActivity.configHash()) else ServerRouting.missingSelectionMessage(uid, MainActivity.configHash()))
                        this.activity.isConnecting = false
                        MainActivity.setConnectionState(this.activity, false, false, 2)
                        if (!this.activity.headless) {
                            Toast.makeText(this.activity, "Выбранный сервер больше не доступен — выберите другой", Toast.LENGTH_LONG).show()
                        }
                    } else if (!this.activity.connectTierOptimistic("connect")) {
                        // Auto-select tries the optimistic tier connect first, and the cascade
                        // starts only when that returns false.
                        this.activity.startCascade("connect-autoselect", false)
                    }
                } else if (AppPrefs.remainingGb > 0.0f) {
                    DebugLogger.logInfo("connect(): expired but " + AppPrefs.remainingGb + "GB left -> mobile-only autoselect")
                    if (!this.activity.headless) {
                        Toast.makeText(this.activity, "Оплата закончилась — только мобильные серверы", Toast.LENGTH_LONG).show()
                    }
                    this.activity.startCascade("connect-expired-mobileonly", true)
                } else {
                    // Blocked with nothing left; isConnecting was never raised on this path, so no
                    // state is reset.
                    DebugLogger.logInfo("connect(): expired, no traffic -> blocked")
                    if (!this.activity.headless) {
                        Toast.makeText(this.activity, "Оплата закончилась", Toast.LENGTH_LONG).show()
                    }
                }
            }
            is ConfigError -> {
                // A config error never reaches the checks above: it resets the connection state,
                // updates the service notification and reports the message.
                this.activity.isConnecting = false
                MainActivity.setConnectionState(this.activity, false, false, 2)
                this.activity.updateServiceNotification("Ошибка конфигурации")
                DebugLogger.logError("connect BLOCKED: " + state.message)
                if (!this.activity.headless) {
                    Toast.makeText(this.activity, "Не удалось получить конфигурацию VPN", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
