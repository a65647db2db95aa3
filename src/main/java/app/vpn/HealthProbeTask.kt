/*
 * Drives a recurring tunnel check. runProbeLoop waits 3 s, then every 10 s skips the pass during
 * startup grace or any connect, reconnect or stop activity, and otherwise judges health. SUBMARINE
 * mode judges by traffic bytes alone; other modes take probeState's ALIVE, DEGRADED or DEAD
 * verdict and, on ALIVE, also check bytes. Counters on the activity (downlinkStrikes, retryCount,
 * silenceSinceMs) carry state between passes, and confirmed faults end in requestReconnect2 with a
 * reason string.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Периодический health-probe туннеля. Пока есть намерение подключения,
 * раз в 10 с оценивает состояние туннеля и при подтверждённой поломке
 * просит реконнект.
 */
internal class HealthProbeTask(private val activity: MainActivity) {

    /**
     * Suspends until the loop ends, so the caller must run it in its own coroutine. The loop stops
     * when the scope is cancelled, when no connect is wanted or in progress, or when fetching is
     * set. The first pass comes near 3 s and later passes about 10 s apart plus probe time.
     */
    suspend fun runProbeLoop(scope: CoroutineScope) {
        delay(3_000)
        while (scope.isActive
            && (activity.hasConnectIntent || activity.connectInProgress)
            && !activity.fetching) {
            // A loop left over from an earlier connect attempt exits here instead of probing the
            // current tunnel.
            val myGen = activity.isLatestGeneration()
            if (!myGen) break
            try {
                // The labelled run block lets every branch end the pass with return@probe and
                // still reach the 10 s delay below.
                run probe@{
                    val isLive = MainActivity.hasLiveTunnel(activity)
                    // With installStartMs at t=0, passes until t=15 s are skipped; skipped passes
                    // leave all counters unchanged.
                    val inStartupGrace = System.currentTimeMillis() - activity.installStartMs < 15000
                    if (!isLive || inStartupGrace || activity.reconnectInProgress
                        || activity.connectPending || activity.isDisconnecting || activity.isStopping) return@probe
                    // SUBMARINE: активную пробу не шлём, судим по байтам
                    // (TX идёт, а RX стоит — downlink мёртв).
                    if (activity.connectionMode == ConnectionMode.SUBMARINE) {
                        // SUBMARINE does not use the active-probe counters, so each pass holds
                        // them at zero.
                        activity.retryCount = 0
                        activity.silenceSinceMs = 0
                        if (!MainActivity.checkTunnelHealth(activity)) {
                            // Strikes count consecutive failing byte checks: failures on two
                            // passes about 10 s apart trigger a reconnect, while a healthy pass
                            // between them resets the count.
                            activity.downlinkStrikes++
                            DebugLogger.logWarn("HealthProbe[SUBMARINE]: byte-judge dead страйк #${activity.downlinkStrikes} (TX течёт / RX стоит)")
                            if (activity.downlinkStrikes >= 2 && !activity.reconnectInProgress
                                && !activity.connectPending && !activity.isDisconnecting && !activity.isStopping) {
                                activity.downlinkStrikes = 0
                                DebugLogger.logWarn("HealthProbe[SUBMARINE]: downlink dead (2×) -> реконнект")
                                // Each dead-downlink or Wi-Fi upgrade reconnect first clears the
                                // stored cascade step and its timestamp; the port-dead and burst
                                // reconnects leave them as they are.
                                AppPrefs.setLastCascadeStep("")
                                AppPrefs.setLastCascadeStepAt(0L)
                                MainActivity.requestReconnect2(activity, "downlink-dead")
                            }
                            return@probe
                        }
                        activity.downlinkStrikes = 0
                        // Периодический upgrade на Wi-Fi, не чаще раза в 2 минуты.
                        val nowUpgrade = System.currentTimeMillis()
                        // lastActivityMs stamps the last upgrade request, and both branches share
                        // it; after a request at t=200 s, the next can come no earlier than t=320
                        // s.
                        if (AppPrefs.isAutoSelectServer && activity.isOnWifi()
                            && (nowUpgrade - activity.lastActivityMs) >= 120_000
                            && !activity.reconnectInProgress && !activity.connectPending
                            && !activity.isDisconnecting && !activity.isStopping
                        ) {
                            activity.lastActivityMs = nowUpgrade
                            DebugLogger.logInfo("HealthProbe[SUBMARINE]: Wi-Fi -> периодический upgrade на истерию")
                            AppPrefs.setLastCascadeStep("")
                            AppPrefs.setLastCascadeStepAt(0L)
                            MainActivity.requestReconnect2(activity, "health-wifi-upgrade")
                        }
                        return@probe
                    }
                    val state = MainActivity.probeState()
                    when (state) {
                        ProbeState.ALIVE -> {
                            // Здоров — сбрасываем оба счётчика.
                            activity.retryCount = 0
                            activity.silenceSinceMs = 0
                            // An ALIVE probe can coexist with a stalled receive side, so the byte
                            // check still runs.
                            val downlinkAlive = MainActivity.checkTunnelHealth(activity)
                            if (downlinkAlive) {
                                // Downlink жив — сбрасываем страйк black-hole.
                                activity.downlinkStrikes = 0
                                val nowIdle = System.currentTimeMillis()
                                // Upgrade только если активный x5-транспорт совпадает с закоммиченным.
                                val idleRecoveredFallback =
                                    if (activity.connectionMode != ConnectionMode.SUBMARINE) {
                                        val prev = activity.activeConfig
                                        val prevType = prev?.type
                                        val prevTransport = prev?.transport
                                        val startEp = activity.activeConfigStartTime
                                        val activityStart = activity.lastActivityMillis
                                        // MyVpnService keeps no committed transport: what it runs is
                                        // what the activity started, so activeConfigStartTime and
                                        // lastActivityMillis must be the same start. A negative start
                                        // time never qualifies.
                                        prevType == "x5" && startEp >= 0
                                                && startEp == activityStart
                                                && prevTransport != null
                                    } else true
                                if (AppPrefs.isAutoSelectServer && activity.isOnWifi()
                                    && idleRecoveredFallback
                                    && nowIdle - activity.lastActivityMs >= 120_000
                                    && !activity.reconnectInProgress && !activity.connectPending
                                    && !activity.isDisconnecting && !activity.isStopping) {
                                    activity.lastActivityMs = nowIdle
                                    DebugLogger.logInfo("HealthProbe: Wi-Fi + fallback (mode=${activity.connectionMode.name}) -> периодический upgrade на истерию")
                                    AppPrefs.setLastCascadeStep("")
                                    AppPrefs.setLastCascadeStepAt(0L)
                                    MainActivity.requestReconnect2(activity, "health-wifi-upgrade")
                                }
                                return@probe
                            }
                            // Проба жива, но downlink стоит: реконнект после двух страйков подряд.
                            activity.downlinkStrikes++
                            DebugLogger.logWarn("HealthProbe: downlink-black-hole страйк #${activity.downlinkStrikes} (проба=ALIVE, но hev RX заморожен при растущем TX, mode=${activity.connectionMode.name})")
                            if (activity.downlinkStrikes >= 2 && !activity.reconnectInProgress
                                && !activity.connectPending && !activity.isDisconnecting && !activity.isStopping) {
                                activity.downlinkStrikes = 0
                                DebugLogger.logWarn("HealthProbe: downlink black-hole подтверждён (2× подряд) -> реконнект/каскад")
                                AppPrefs.setLastCascadeStep("")
                                AppPrefs.setLastCascadeStepAt(0L)
                                MainActivity.requestReconnect2(activity, "downlink-dead")
                            }
                        }
                        ProbeState.DEGRADED -> {
                            // SOCKS-порт молчит: ждём до 25 с, потом реконнект.
                            activity.retryCount = 0
                            val nowIdle = System.currentTimeMillis()
                            // silenceSinceMs holds the time the silence was first seen, and 0 means no
                            // silence is being timed. If first seen at t=100 s, the pass near
                            // t=130 s is the first with deadMs ≥ 25 000.
                            if (activity.silenceSinceMs == 0L) activity.silenceSinceMs = nowIdle
                            val deadMs = nowIdle - activity.silenceSinceMs
                            if (deadMs >= 25_000) {
                                DebugLogger.logWarn("HealthProbe: SOCKS-порт молчит ${deadMs / 1000}s (>25s) — форк реально мёртв -> реконнект")
                                // Clearing the start time means a later silence is timed from its
                                // own first sighting.
                                activity.silenceSinceMs = 0
                                MainActivity.requestReconnect2(activity, "health-port-dead")
                                return@probe
                            }
                            // Below 25 s the pass only logs, leaving silenceSinceMs set so the
                            // next pass measures from the same start.
                            DebugLogger.logWarn("HealthProbe: SOCKS-порт не слушает ${deadMs / 1000}s (форк рестартует?) — ждём, НЕ реконнект")
                        }
                        ProbeState.DEAD -> {
                            // После двух провалов активной пробы подряд — burst-перепроверка.
                            activity.silenceSinceMs = 0
                            activity.retryCount++
                            DebugLogger.logWarn("HealthProbe: active-probe fail #${activity.retryCount} (mode=${activity.connectionMode.name})")
                            // retryCount counts consecutive DEAD passes: the first returns here,
                            // the second reaches 2, resets the count and starts a burst, so a
                            // burst begins about 10 s after the first failure.
                            if (activity.retryCount < 2) return@probe
                            activity.retryCount = 0
                            // burst suspends this loop for up to 4.5 s, so the next 10 s delay
                            // starts only after it.
                            burst(activity)
                        }
                        // probeState gives only the three verdicts above; TESTING, CHECKING and FAILED are connect states.
                        else -> {}
                    }
                }
            } catch (e: CancellationException) {
                // Отмену корутины не проглатываем.
                throw e
            } catch (e: Exception) {
                // Any other exception ends only this pass; the loop still waits and probes again.
                DebugLogger.logError("HealthProbe exception: ${e.message}")
            }
            delay(10_000)
        }
    }

    /**
     * Burst-проба: до трёх перепроверок с паузой 1,5 с. Если туннель ожил
     * или подключение больше не нужно — без реконнекта, иначе реконнект.
     */
    private suspend fun burst(activity: MainActivity) {
        // i runs from 1 to 3, so at most three checks are made, each after a 1.5 s pause: 4.5 s in
        // the worst case.
        var i = 1
        var recovered = false
        while (i < 4) {
            delay(1_500)
            // Another reconnect, a pending connect, a disconnect, a fetch or a stop also counts as
            // recovered, so burst adds no reconnect of its own while these are underway.
            // probeState is called only when every flag is clear.
            if ((!activity.hasConnectIntent && !activity.connectInProgress)
                || activity.reconnectInProgress || activity.connectPending
                || activity.isDisconnecting || activity.fetching
                || activity.isStopping || MainActivity.probeState() == ProbeState.ALIVE) {
                recovered = true
                break
            }
            i++
        }

        if (recovered) {
            DebugLogger.logInfo("HealthProbe: туннель сам пере-дозвонился (mode=${activity.connectionMode.name}) — без каскада")
            return
        }
        DebugLogger.logWarn("HealthProbe: burst-проба (3x1.5с) не ожила -> реконнект")
        MainActivity.requestReconnect2(activity, "health")
    }
}
