package app.vpn

import android.content.Intent
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import vpnr.Vpnr
import android.widget.Toast

// Start TURN bunker mode

suspend fun MainActivity.startTurnBunker2(scope: CoroutineScope) {
    // turnStarted marks a reused TURN session and turnLaunched one started here. If either is set,
    // a failure keeps TURN for a grace window instead of stopping it.
    var turnStarted = false
    var turnLaunched = false
    try {
        connectPending = true
        applyStateChange(connected = false)

        val vkLink = (try { AppPrefs.bunkerVkLink } catch (e: Exception) { "" }).ifEmpty { "https://vk.com/call/join/example-call" }
        val peerAddr = try { AppPrefs.bunkerPeerAddr } catch (e: Exception) { "203.0.113.10:56000" }
        val streams = try { AppPrefs.bunkerStreams } catch (e: Exception) { 5 }

        // Any pending delayed TURN stop is cancelled before the reuse check, so a session kept
        // from an earlier failure can be picked up here.
        MyVpnService.cancelTurnStop(applicationContext)
        // True means an existing TURN session is reused and the start step below is skipped.
        turnStarted = withContext(Dispatchers.IO) { TurnWarmupCoroutine() }
        if (turnStarted) {
            Logger.logInfo("startTurnBunker(): reusing existing TURN session")
        } else {
            Logger.logInfo("startTurnBunker(): Starting TURN before VPN")
            val monitorStartedAt = System.currentTimeMillis()
            val monitorJob = scope.launch {
                MonitorTurnStartCoroutine(monitorStartedAt, this@startTurnBunker2)
            }
            // The monitor only runs while TURN is being started
            try {
                val turnError = withContext(Dispatchers.IO) {
                    StartTurnBunkerJob(vkLink, peerAddr, streams)
                }
                // A non-empty result is an error text. Throwing it sends the flow to the catch
                // block, which resets the connection state.
                if (turnError.isNotEmpty()) {
                    throw RuntimeException("TURN start failed: $turnError")
                }
            } finally {
                monitorJob.cancel()
            }
            turnLaunched = true
        }

        Logger.logInfo("startTurnBunker(): TURN running, starting VPN infrastructure")
        kotlinx.coroutines.delay(2000)

        // Three intents go to the service in order: START_VPN, START_XRAY, then START_HEV, with
        // fixed pauses between them.
        val vpnIntent = Intent(this@startTurnBunker2, MyVpnService::class.java).apply {
            action = "com.soltanex.START_VPN"
            putExtra("vpn_mode", false)
            putExtra("bunker_mode", true)
            putExtra("sfu_mode", true)
        }
        startVpnService(vpnIntent)

        kotlinx.coroutines.delay(500)

        val xrayIntent = Intent(this@startTurnBunker2, MyVpnService::class.java).apply {
            action = "com.soltanex.START_XRAY"
        }
        startVpnService(xrayIntent)

        kotlinx.coroutines.delay(1000)

        val hevIntent = Intent(this@startTurnBunker2, MyVpnService::class.java).apply {
            action = "com.soltanex.START_HEV"
            putExtra("sfu_mode", true)
        }
        startVpnService(hevIntent)

        kotlinx.coroutines.delay(500)
        // The connection flags and connected=true are set only after all three intents have been
        // sent.
        hasConnectIntent = true
        connectInProgress = false
        connectPending = false
        connectionMode = ConnectionMode.BUNKER
        Logger.logInfo("startTurnBunker(): Bunker mode connected")
        updateServiceNotification("Бункер")
        applyStateChange(connected = true)
        startStatsTimers()

        // Any previous heartbeat is cancelled, so only one runs. It gets its own IO scope, not
        // scope, so cancelling scope does not stop it.
        bunkerJob?.cancel()
        bunkerJob = CoroutineScope(Dispatchers.IO).launch {
            BunkerHeartbeat(this@startTurnBunker2).run()
        }
        VpnTileService.requestTileListening(this)

        reportLinkEvent("bunker", null)
    } catch (e: Exception) {
        connectPending = false
        applyStateChange(connected = false)
        if (turnStarted || turnLaunched) {
            // Keep the TURN session alive for a grace window instead of stopping it right away
            MyVpnService.cancelTurnStop(applicationContext)
            // When it runs 60 000 ms later, unless a new start cancelled it, the posted runnable
            // clears MyVpnService.turnStopRunnable and stops TURN.
            val stopRunnable = Runnable { MyVpnService.turnStopRunnable = null; try { Vpnr.stopTurn() } catch (_: Exception) {} }
            MyVpnService.turnStopRunnable = stopRunnable
            MyVpnService.turnStopHandler.postDelayed(stopRunnable, 60000L)
            Logger.logWarn("startTurnBunker(): preserving TURN session for grace window after failure")
        } else {
            // No session was reused or launched here, so TURN is stopped right away. Errors are
            // ignored so the failure still gets logged and shown.
            try { Vpnr.stopTurn() } catch (_: Exception) {}
        }
        Logger.logException("startTurnBunker() failed", e)
        // A cancelled start (the user's disconnect) ends here, with no toast.
        if (e is CancellationException) throw e
        Toast.makeText(this@startTurnBunker2, "Bunker connection failed: ${e.message}", Toast.LENGTH_LONG).show()
    }
}

/** True when a TURN session is already running (kept from an earlier attempt) and can be reused. */
internal fun TurnWarmupCoroutine(): Boolean = Vpnr.isTurnRunning()

/** Shows how long the TURN start has taken, once a second, until cancelled. */
internal suspend fun CoroutineScope.MonitorTurnStartCoroutine(startedAt: Long, activity: MainActivity) {
    while (isActive) {
        activity.setStatusText("Бункер: VK TURN ${(System.currentTimeMillis() - startedAt) / 1000} с...")
        delay(1000L)
    }
}

/** Starts TURN to [peerAddr] through the call at [vkLink], with the VK token when there is one: "" or the error text. */
internal fun StartTurnBunkerJob(vkLink: String, peerAddr: String, streams: Int): String {
    val token = AppPrefs.bunkerVkToken
    return if (token.isNotEmpty()) Vpnr.startTurnWithToken(vkLink, peerAddr, "127.0.0.1:9000", streams, token)
    else Vpnr.startTurn(vkLink, peerAddr, "127.0.0.1:9000", streams)
}
