/*
 * Holds Compose state for a VPN status view and refreshes it from pollStatus, which never returns
 * normally. A non-null status string shows a fixed demo state. Otherwise, every 900 ms the loop
 * reads whether the service is running and derives a debounced ConnectionState from connectedFlag,
 * connectStartMillis and connectAttemptMillis. It then resolves the server label from preferences
 * and updates duration, speeds and traffic from the proxy counters. This class only clears the
 * connect fields; setting them is left to callers.
 */
package app.ui3

import androidx.compose.runtime.mutableStateOf
import app.util.Formatting
import app.vpn.AppPrefs
import app.vpn.ui.VpnScreens
import com.soltanex.MyVpnService
import hev.htproxy.TProxyService
import kotlinx.coroutines.delay

class VpnStatusMonitor(val status: String?) {

    val connectionState = mutableStateOf(ConnectionState.Off)
    val downloadSpeed = mutableStateOf("0 Б/с")
    val uploadSpeed = mutableStateOf("0 Б/с")
    val sessionTraffic = mutableStateOf("")
    val sessionDuration = mutableStateOf("00:00:00")
    val serverName = mutableStateOf("Автовыбор")

    // Анти-дребезг
    val connectAttemptMillis = mutableStateOf(0L)
    /**
     * While true, connectStartMillis opens a 15 s window of Connecting that ends early only once
     * the service has run past 2.5 s.
     */
    val connectedFlag = mutableStateOf(false)
    var connectStartMillis = 0L

    /** Set by a server pick until the service reports back; pendingSince is when the pick was made. */
    val pending = mutableStateOf(false)
    var pendingSince = 0L

    /**
     * Zero means no session is being timed yet.
     */
    var sessionStartMillis = 0L
    /**
     * These are the last cumulative counters read. Both being zero means no baseline exists yet.
     */
    var prevDownloadBytes = 0L
    var prevUploadBytes = 0L

    suspend fun pollStatus() {
        if (status != null) {
            setDemoState(status)
            // Demo mode never reaches the real loop; the long delays keep the coroutine suspended
            // until it is cancelled.
            while (true) delay(3_600_000L)
        }

        while (true) {
            // A throw from the running check counts as not running.
            val realRunning = try { MyVpnService.isRunning } catch (_: Throwable) { false }
            val now = System.currentTimeMillis()

            // ── Вычисляем состояние с учётом анти-дребезга ────────────────────
            val newState = when {
                // Идёт подключение, VPN запущен дольше 2.5 с — показываем ПОДКЛЮЧЕНО
                connectedFlag.value && now - connectStartMillis < 15_000L &&
                        realRunning && now - connectStartMillis > 2_500L -> {
                    // Example: flag set at t=0 with the service up gives Connecting at t=2000 and
                    // On at t=3000. Both flags are then cleared, so later polls follow
                    // realRunning.
                    connectedFlag.value = false
                    connectAttemptMillis.value = 0L
                    ConnectionState.On
                }
                // Первые 15 с после запуска — держим ПОДКЛЮЧЕНИЕ
                connectedFlag.value && now - connectStartMillis < 15_000L -> {
                    // Holds Connecting through the first 2.5 s even if the service already runs,
                    // and through the whole window if it never starts.
                    ConnectionState.Connecting
                }
                // Время ожидания вышло — сбрасываем флаг и показываем фактическое состояние
                connectedFlag.value -> {
                    connectedFlag.value = false
                    if (realRunning) ConnectionState.On else ConnectionState.Off
                }
                // VPN работает
                realRunning -> {
                    connectAttemptMillis.value = 0L
                    ConnectionState.On
                }
                // Недавняя попытка подключения (менее 30 с назад) — продолжаем CONNECTING
                (connectAttemptMillis.value) > 0 &&
                        (now - connectAttemptMillis.value) < 30_000L -> {
                    // Example: an attempt at t=0 with the service down shows Connecting until
                    // t=30000, then Off. The timestamp is not cleared here.
                    ConnectionState.Connecting
                }
                else -> ConnectionState.Off
            }
            connectionState.value = newState

            // Имя сервера
            serverName.value = try {
                if (AppPrefs.isAutoSelectServer) {
                    // The stored active name shows only while the service runs and the name is
                    // non-empty.
                    if (MyVpnService.isRunning) AppPrefs.activeServerName.takeIf { it.isNotEmpty() } ?: "Автовыбор"
                    else "Автовыбор"
                } else {
                    val id = AppPrefs.selectedServerUid
                    // Manual mode prefers the looked-up name, then the raw id, then the fallback.
                    // Any exception also yields the fallback.
                    VpnScreens.findServerName(id) ?: id.takeIf { it.isNotEmpty() } ?: "Автовыбор"
                }
            } catch (_: Throwable) { "Автовыбор" }

            if (realRunning) {
                if (sessionStartMillis == 0L) sessionStartMillis = System.currentTimeMillis()
                sessionDuration.value = Formatting.formatDuration(System.currentTimeMillis() - sessionStartMillis)

                try {
                    val stats = TProxyService.TProxyGetStats()
                    // Index 1 is read as upload and index 3 as download, so at least four entries
                    // are required.
                    if (stats.size >= 4) {
                        val rx = stats[3]; val tx = stats[1]
                        try {
                            // Counters are cumulative, so the difference is the bytes moved since
                            // the previous poll. A smaller reading gives 0 rather than a negative
                            // value.
                            val dbPs = if (rx > prevDownloadBytes) rx - prevDownloadBytes else 0L
                            val ubPs = if (tx > prevUploadBytes) tx - prevUploadBytes else 0L
                            // The first reading has no baseline, so the speeds keep their previous
                            // text instead of showing the whole total as speed.
                            if (prevDownloadBytes != 0L || prevUploadBytes != 0L) {
                                downloadSpeed.value = Formatting.formatSpeed(dbPs)
                                uploadSpeed.value = Formatting.formatSpeed(ubPs)
                            }
                            sessionTraffic.value = "За сессию: " + Formatting.formatBytes(rx + tx)
                            prevDownloadBytes = rx; prevUploadBytes = tx
                        } catch (_: Throwable) { }
                    }
                } catch (_: Throwable) { }
            } else {
                // Clearing the baseline and start time lets the next session begin its timer and
                // deltas fresh.
                sessionStartMillis = 0L
                prevDownloadBytes = 0L; prevUploadBytes = 0L
                downloadSpeed.value = "0 Б/с"; uploadSpeed.value = "0 Б/с"
                sessionTraffic.value = ""; sessionDuration.value = "00:00:00"
            }

            delay(900L)
        }
    }

    /**
     * "connected" counts the duration up once a second from 767 s and never returns. Other types
     * set the state once and return to pollStatus's long delays.
     */
    private suspend fun setDemoState(type: String) {
        when (type) {
            "connected" -> {
                connectionState.value = ConnectionState.On
                downloadSpeed.value = "84.2 МБ/с"
                uploadSpeed.value = "12.1 МБ/с"
                sessionTraffic.value = "За сессию: 1.9 ГБ"
                var sec = 767L
                while (true) { sessionDuration.value = Formatting.formatDuration(sec * 1000L); sec++; delay(1000) }
            }
            "connecting" -> { connectionState.value = ConnectionState.Connecting }
            else         -> { connectionState.value = ConnectionState.Off }
        }
    }
}
