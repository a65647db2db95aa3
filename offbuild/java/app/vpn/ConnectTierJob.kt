package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Фоновый хвост подключения к тиру. Ждёт preauth → проверяет гейты → поднимает тир
 * (SUBMARINE/HYSTERIA) → коммитит service-confirmed CONNECTED, иначе каскад-фолбэк.
 * Читает/пишет состояние через [activity]. THREAD: вызвать через
 * `scope.launch { connectTierJob(...) }`.
 */
internal suspend fun CoroutineScope.connectTierJob(
    activity: MainActivity,
    source: String,
    useHysteria: Boolean,
    candidates: List<ServerInfo>,
    submarineServers: List<SubmarineServerConfig>,
    preauthJob: Deferred<Boolean?>?,
) {
    // A failed or cancelled preauth is swallowed here. The isActive check below then decides
    // whether to go on, and every early exit clears connectPending.
    try { preauthJob?.await() } catch (e: Exception) {}
    if (!isActive) { activity.connectPending = false; return }   // STOP во время preauth → прервать
    if (!activity.isLatestGeneration()) { activity.connectPending = false; return }
    if (!AppPrefs.vpnUserWantsOn) { activity.connectPending = false; return }

    // Останавливаем текущие сервисы перед стартом тира.
    activity.stopServices(bypassLatch = false)
    // The same three exit checks are repeated after this pause, because cancellation, a newer
    // generation or the user turning VPN off can all happen during it. A cancelled pause is
    // swallowed like the preauth above, so the isActive check clears connectPending.
    try { delay(400) } catch (e: CancellationException) {}

    if (!isActive) { activity.connectPending = false; return }   // проверка перед стартом тира
    if (!activity.isLatestGeneration()) { activity.connectPending = false; return }
    if (!AppPrefs.vpnUserWantsOn) { activity.connectPending = false; return }

    // Флаг успеха, проверяется перед коммитом.
    var tierStarted = false   // тир реально поднят? Иначе — каскад-фолбэк, не CONNECTED.
    if (!useHysteria) {
        // Only the first submarine server is tried. With no server, or a failed inline start,
        // tierStarted stays false and the cascade fallback runs.
        val submarineServer = submarineServers.firstOrNull()
        if (submarineServer != null && activity.startSubmarineInline(submarineServer)) {
            activity.connectionMode = ConnectionMode.SUBMARINE
            activity.setActiveConfig(null)
            AppPrefs.shortServerName = submarineServer.server.name
            AppPrefs.lastCascadeStep = "submarine_h2"
            tierStarted = true
        }
    } else {
        // Параллельный тест всех кандидатов
        val results = candidates.map { srv ->
            async { srv to Hysteria2Native.hy2URLTest(srv, token = null, activity = activity) }
        }.awaitAll()

        // Находим лучший сервер по результатам тестирования
        val best = results.filter { it.second >= 0 }.minByOrNull { it.second }?.first
            ?: candidates.first()
        activity.startHysteriaInline(best)
        activity.connectionMode = ConnectionMode.HYSTERIA
        activity.setActiveConfig(best)
        AppPrefs.shortServerName = best.displayName
        AppPrefs.lastCascadeStep = "hysteria"
        activity.updateServiceNotification("⚡ Hysteria")
        tierStarted = true
    }

    if (!isActive) { activity.connectPending = false; return }   // STOP во время старта тира → не коммитим CONNECTED
    if (!activity.isLatestGeneration()) { activity.connectPending = false; return }
    if (!AppPrefs.vpnUserWantsOn) { activity.connectPending = false; return }

    // Тир не поднялся → не ложный CONNECTED, а каскад-фолбэк.
    if (!tierStarted) {
        Logger.AppLog.warn("connectTierOptimistic($source): старт тира не удался → каскад-фолбэк")
        activity.connectPending = false
        // The fallback runs in its own IO scope, so it is not cancelled together with this job.
        CoroutineScope(Dispatchers.IO).launch { activity.startCascadeFallback() }
        return
    }

    // Ждём подтверждения от сервиса
    AppPrefs.lastCascadeStepAt = System.currentTimeMillis()
    // connectPending is cleared once the wait ends, whatever the result (a cancelled wait too),
    // but only after up to 20 s.
    val res = try { activity.awaitServiceCommit(20_000L) } finally { activity.connectPending = false }
    // Сервис держит WAITING_PHYSICAL → наблюдаем, каскад не запускаем.
    if (res == ServiceStartResult.HELD) {
        Logger.AppLog.warn("connectTier($source): сервис держит WAITING_PHYSICAL → наблюдаем, каскад НЕ стартуем")
        // With HELD, connectInProgress and hasConnectIntent are left unchanged.
        activity.applyStateChange(waiting = true)
        return
    }
    if (res != ServiceStartResult.COMMITTED) {
        // Сервис не подтвердил → каскад-фолбэк вместо залипания на оптимистичном CONNECTED.
        Logger.AppLog.warn("connectTier($source): сервис не подтвердил кандидата → каскад-фолбэк")
        activity.connectInProgress = false
        activity.hasConnectIntent = false
        activity.applyStateChange(waiting = false)
        CoroutineScope(Dispatchers.IO).launch { activity.startCascadeFallback() }
        return
    }
    activity.connectInProgress = false
    activity.hasConnectIntent = true
    activity.applyStateChange(connected = true)
    activity.startStatsTimers()
    MainActivity.startHealthProbing(activity)
    VpnWakeHelper.requestTileListening(activity)
    Logger.AppLog.info("connectTier($source): service-verified ${activity.connectionMode.name}")
}
