/*
 * Switches the running VPN to another server by stopping and restarting the service components in
 * a fixed order, then checking real connectivity. The order is stop HEV, stop Xray, start VPN,
 * start Xray and start HEV, with fixed pauses of 300 to 1000 ms after each step. On success it
 * records the new mode and active config, resets retry and traffic counters, and starts health
 * probing. On failure it blames the server and asks for another working server. If none is found,
 * it clears the tracker and restarts the full cascade.
 */
package app.vpn

import android.content.Intent
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainActivity.fastSwitchCoroutine(server: ServerInfo) {
    startService(Intent(this, MyVpnService::class.java).apply {
        action = MyVpnService.ACTION_STOP_HEV
    })
    delay(300);

    startService(Intent(this, MyVpnService::class.java).apply {
        action = MyVpnService.ACTION_STOP_XRAY
    })
    delay(500);

    // Запускаем VPN с новым конфигом
    startVpnService(Intent(this, MyVpnService::class.java).apply {
        action = MyVpnService.ACTION_START_VPN
        // Reality servers send host, ip, port, sni, pbk and sid, with a null ip, pbk or sid sent
        // as an empty string. Any other transport sends only vpn_mode=false.
        if (server.transport == "reality") {
            putExtra("vpn_mode", true)
            putExtra("vpn_host", server.host)
            putExtra("vpn_ip", server.ip ?: "")
            putExtra("vpn_port", server.port)
            putExtra("vpn_sni", server.sni)
            putExtra("vpn_pbk", server.pbk ?: "")
            putExtra("vpn_sid", server.sid ?: "")
        } else {
            putExtra("vpn_mode", false)
        }
    })
    delay(500);

    // The Xray start carries the same extras as the VPN start.
    startVpnService(Intent(this, MyVpnService::class.java).apply {
        action = MyVpnService.ACTION_START_XRAY
        if (server.transport == "reality") {
            putExtra("vpn_mode", true)
            putExtra("vpn_host", server.host)
            putExtra("vpn_ip", server.ip ?: "")
            putExtra("vpn_port", server.port)
            putExtra("vpn_sni", server.sni)
            putExtra("vpn_pbk", server.pbk ?: "")
            putExtra("vpn_sid", server.sid ?: "")
        } else {
            putExtra("vpn_mode", false)
        }
    })
    delay(1000);

    startVpnService(Intent(this, MyVpnService::class.java).apply {
        action = MyVpnService.ACTION_START_HEV
    })
    delay(500);
    val connected =
        withContext(Dispatchers.IO) { checkActualConnectivity() }
    if (connected) {
        // Reality mode needs both transport reality and type vpn. For example, a reality server of
        // type x5 ends up in XHTTP mode.
        val isReality =
            server.transport == "reality" && server.type == "vpn";
        connectionMode =
            if (isReality) ConnectionMode.VPN_REALITY else ConnectionMode.XHTTP

        isRealityMode = isReality
        hasConnectIntent = true
        isDisconnecting = false
        setActiveConfig(server)
        val status = if (isReality) "VPN подключено" else server.name
        updateServiceNotification(status)
        applyStateChange(true)
        retryCount = 0
        badProbeCount = 0
        lastRxBytes = 0
        lastTxBytes = 0
        reconnectCount = 0
        startHealthProbing()

        // The event label is xhttp for the xhttp transport, otherwise x5_reality for type x5,
        // otherwise reality.
        reportLinkEvent(
            if (server.transport == "xhttp") "xhttp"
            else if (server.type == "x5") "x5_reality" else "reality",
            uid = server.uid
        )
        DebugLogger.logInfo("fastSwitchToServer: done, verified on ${server.name}")
    } else {
        // Не работает — пробуем следующий сервер
        DebugLogger.logWarn("fastSwitchToServer: verification FAILED for ${server.name}")
        // The disconnecting flag is cleared on the failure path too, before the server is blamed.
        isDisconnecting = false;

        MainActivity.blameServer(this, uid = server.uid, category = "fast_switch_verify");

        val next = withContext(Dispatchers.IO) {
            findWorkingServer(3000, connectionTracker)
        }
        if (next != null) {
            DebugLogger.logInfo("fastSwitchToServer: trying next → ${next.name}")
            fastSwitchToServer(next)
        } else {
            // Все VPN/x5 серверы перебраны — запускаем полный каскад
            DebugLogger.logWarn("fastSwitchToServer: VPN/x5 exhausted, falling through to full cascade")
            // The tracker is cleared, services are stopped without disconnecting, and after a
            // pause the cascade starts with fallback disabled.
            connectionTracker.clear()
            // Полный рестарт: останавливаем текущие сервисы и запускаем каскад с нуля
            stopServices(disconnect = false)
            delay(500);
            startCascade(
                "fastswitch-exhausted",
                allowFallback = false
            );
        }
    }
}
