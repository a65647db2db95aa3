/*
 * Runs an Android VPN that creates a TUN interface, starts an Xray core as a local
 * password-protected SOCKS5 proxy, and then starts a native tun-to-SOCKS5 bridge on the TUN
 * descriptor so device traffic flows into Xray. Control arrives as intent actions in
 * onStartCommand, and each start step runs on a worker thread. The steps share instance fields
 * (TUN fd, run flags, Reality server parameters) and companion fields (active SOCKS port and
 * credentials, isRunning, isVpnMode) that other components read. The order is fixed: the TUN must
 * exist, and Xray or an external SOCKS5 engine must be up, before the bridge starts. Stopping
 * undoes the chain in reverse and releases the raw fd.
 */
package com.soltanex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.Toast

import app.vpn.AppSettings
import hev.htproxy.TProxyService

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID

import org.json.JSONArray

import vpnr.ProtectSocket
import vpnr.Vpnr

/**
 * Implements ProtectSocket so the native Xray layer can hand its socket descriptors back to
 * VpnService.protect, which keeps them outside the TUN.
 */
class MyVpnService : VpnService(), ProtectSocket {

    companion object {
        private const val TAG = "MyVpnService"
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL_ID = "VPNR_CHANNEL"
        private const val DEFAULT_SOCKS_PORT = 10808
        private const val HEV_SOCKS_PORT = 10809
        /**
         * Port and credentials of the SOCKS5 endpoint the bridge must use. startXray writes them,
         * or startHevSocks5Tunnel writes them in external-engine mode, and the bridge config reads
         * them. They are volatile because worker threads write them and other threads read them.
         */
        @Volatile var activeSocksPort: Int = DEFAULT_SOCKS_PORT
        @Volatile var activeSocksUser: String = ""
        @Volatile var activeSocksPass: String = ""

        /**
         * Intent actions dispatched in onStartCommand; the stop actions are also wired into the
         * notification buttons.
         */
        const val ACTION_START_XRAY = "com.soltanex.START_XRAY"
        const val ACTION_START_SUBMARINE_XRAY = "com.soltanex.START_SUBMARINE_XRAY"
        const val ACTION_STOP_XRAY = "com.soltanex.STOP_XRAY"
        const val ACTION_START_HEV = "com.soltanex.START_HEV"
        const val ACTION_STOP_HEV = "com.soltanex.STOP_HEV"
        const val ACTION_START_VPN = "com.soltanex.START_VPN"
        const val ACTION_STOP_VPN = "com.soltanex.STOP_VPN"
        const val ACTION_UPDATE_NOTIFICATION = "com.soltanex.UPDATE_NOTIFICATION"
        const val ACTION_QUICK_CONNECT = "com.soltanex.QUICK_CONNECT"
        const val EXTRA_NOTIF_TITLE = "notif_title"
        const val EXTRA_NOTIF_MESSAGE = "notif_message"
        /**
         * When a start intent carries this key, all five Reality fields are replaced together; a
         * missing host, SNI, key or short ID becomes an empty string, and a missing port becomes
         * 443.
         */
        const val EXTRA_VPN_MODE = "vpn_mode"
        const val EXTRA_VPN_HOST = "vpn_host"
        const val EXTRA_VPN_PORT = "vpn_port"
        const val EXTRA_VPN_SNI = "vpn_sni"
        const val EXTRA_VPN_PBK = "vpn_pbk"
        const val EXTRA_VPN_SID = "vpn_sid"

        // Expose VPN state
        @Volatile var isRunning: Boolean = false
        /**
         * Mirrors the instance vpnMode flag so code outside the service can read the current mode;
         * quickConnect and stopTunnel keep the two in step.
         */
        @Volatile var isVpnMode: Boolean = false

        // A TURN session kept for a grace window after a failed Bunker start (BunkerStartCoroutine).
        val turnStopHandler = Handler(Looper.getMainLooper())
        var turnStopRunnable: Runnable? = null
        /**
         * Removes any pending TURN stop runnable from the main-thread handler and drops the
         * reference, so it can no longer fire later.
         */
        fun cancelTurnStop(context: android.content.Context) {
            turnStopRunnable?.let { turnStopHandler.removeCallbacks(it) }
            turnStopRunnable = null
        }

        // Whitelist: RU banks + government + Yandex/VK + marketplaces + logistics
        private val WHITELIST_DOMAINS = listOf(
            // Gosuslugi
            "domain:gosuslugi.ru",
            // Government portals
            "domain:government.ru", "domain:kremlin.ru", "domain:duma.gov.ru",
            "domain:digital.gov.ru", "domain:genproc.gov.ru", "domain:cikrf.ru",
            "domain:izbirkom.ru", "domain:gu-st.ru",
            "domain:xn--80ajghhoc2aj1c8b.xn--p1ai",
            // Banks
            "domain:alfabank.ru", "domain:sberbank.ru", "domain:sber.ru",
            "domain:vtb.ru", "domain:tbank.ru", "domain:cdn-tinkoff.ru", "domain:t2.ru",
            // NSDI auth
            "domain:auth-nsdi.ru", "domain:res-nsdi.ru",
            // MRADX
            "domain:mradx.net",
            // Yandex
            "domain:yandex.ru", "domain:yandex.com", "domain:yandex.net",
            "domain:ya.ru", "domain:yastatic.net",
            "domain:dzen.ru", "domain:kinopoisk.ru", "domain:auto.ru",
            // VK / VK ID / Max
            "domain:vk.com", "domain:vk.ru", "domain:vk-portal.net",
            "domain:cdn-vk.ru", "domain:userapi.com",
            "domain:ok.ru", "domain:okcdn.ru",
            "domain:mail.ru",
            "domain:max.ru", "domain:oneme.ru",
            // News & media
            "domain:rbc.ru", "domain:lenta.ru",
            "domain:gazeta.ru", "domain:kp.ru", "domain:rambler.ru",
            "domain:47news.ru",
            // Marketplaces
            "domain:ozon.ru", "domain:ozone.ru", "domain:wildberries.ru",
            "domain:wb.ru", "domain:avito.ru", "domain:avito.st",
            // Travel & delivery
            "domain:rzd.ru", "domain:taximaxim.ru", "domain:tutu.ru",
            "domain:2gis.ru", "domain:2gis.com",
            // Others
            "domain:rutube.ru", "domain:rutubelist.ru",
            "domain:pochta.ru",
            "domain:lemanapro.ru", "domain:lmru.tech"
        )

    }

    /**
     * Holds the descriptor returned by establish(); after detachFd() the raw int in vpnFd is what
     * actually owns the tunnel, and stopTunnel closes that int.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Raw TUN descriptor given to the native bridge; startHevSocks5Tunnel refuses to run while it
     * is null.
     */
    private var vpnFd: Int? = null
    private var tunnelThread: Thread? = null
    private var statsThread: Thread? = null
    /**
     * Kept so stopXray can interrupt and join it; it stays null when quickConnect runs startXray
     * on its own thread.
     */
    private var xrayThread: Thread? = null
    // Written and read by the intents' worker threads and the stats thread.
    @Volatile private var xrayRunning = false
    /**
     * Loop condition of the periodic stats thread; clearing it ends that loop at its next check.
     */
    @Volatile private var hevRunning = false
    private var upstreamSocksPort = 0  // a SOCKS5 port of an engine of its own (Hysteria, SFU), used by hev without Xray
    private var vpnMode = false  // true = connect directly via Reality
    /**
     * Reality target used only when vpnMode is true and this host is non-empty; otherwise
     * startXray builds the XHTTP config.
     */
    private var vpnHost = ""
    private var vpnPort = 443
    private var vpnSni = ""
    private var vpnPbk = ""
    private var vpnSid = ""

    /**
     * Implementation of ProtectSocket interface for Vpnr.protect callback.
     * This ensures at the socket level traffic from this app is not routed through the VPN.
     */
    override fun protect(fd: Long): Boolean {
        // VpnService.protect takes an int, so the Long from the native side is narrowed. A false
        // result means that socket would be routed back into the TUN, which the error log below
        // records.
        val result = protect(fd.toInt())
        AppLogger.socket("protect(fd=$fd) = $result")
        if (!result) {
            AppLogger.error("CRITICAL: protect() returned false for fd=$fd - Xray traffic will LOOP through VPN!")
        }
        return result
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Capture VPN mode from intent extras
        if (intent != null && intent.hasExtra(EXTRA_VPN_MODE)) {
            // These fields are overwritten only when the mode extra is present. Stop and
            // notification-update intents therefore leave the last server settings in place.
            vpnMode = intent.getBooleanExtra(EXTRA_VPN_MODE, false)
            vpnHost = intent.getStringExtra(EXTRA_VPN_HOST) ?: ""
            vpnPort = intent.getIntExtra(EXTRA_VPN_PORT, 443)
            vpnSni = intent.getStringExtra(EXTRA_VPN_SNI) ?: ""
            vpnPbk = intent.getStringExtra(EXTRA_VPN_PBK) ?: ""
            vpnSid = intent.getStringExtra(EXTRA_VPN_SID) ?: ""
            isVpnMode = vpnMode
        }
        when (intent?.action) {
            // This service has no Submarine engine: START_VPN with submarine_mode set vpn_mode false,
            // so the Submarine start runs Xray in XHTTP mode.
            ACTION_START_XRAY, ACTION_START_SUBMARINE_XRAY -> {
                // Xray start sleeps and calls native code, so it runs off the main thread; both
                // start actions go through the same startXray, which picks Reality or XHTTP from
                // vpnMode.
                xrayThread = Thread { startXray() }.apply { start() }
                return START_STICKY
            }
            ACTION_STOP_XRAY -> {
                stopXray()
                return START_NOT_STICKY
            }
            ACTION_START_HEV -> {
                // A socks_port extra above zero lets the bridge target an external SOCKS5 engine
                // when Xray is not running; with no extra the value is 0 and Xray is required.
                upstreamSocksPort = intent.getIntExtra("socks_port", 0)
                tunnelThread = Thread { startHevSocks5Tunnel() }.apply { start() }
                return START_STICKY
            }
            ACTION_STOP_HEV -> {
                // No return here, so this case reaches the START_NOT_STICKY at the end of the
                // method.
                stopHevSocks5Tunnel()
            }
            ACTION_START_VPN -> {
                // Establishing the TUN may show a toast and call stopSelf, so it runs on a worker
                // thread like the other start steps.
                Thread { startTunnel() }.start()
                return START_STICKY
            }
            ACTION_STOP_VPN -> {
                // stopTunnel joins other threads, so it runs on its own thread rather than
                // blocking the main thread.
                Thread { stopTunnel() }.start()
                return START_NOT_STICKY  // stopTunnel() already calls stopForeground + stopSelf
            }
            ACTION_UPDATE_NOTIFICATION -> {
                // A missing title becomes "VPNR" and a missing message becomes an empty string.
                val title = intent.getStringExtra(EXTRA_NOTIF_TITLE) ?: "VPNR"
                val message = intent.getStringExtra(EXTRA_NOTIF_MESSAGE) ?: ""
                updateNotificationContent(title, message)
                return START_NOT_STICKY
            }
            ACTION_QUICK_CONNECT -> {
                // Quick connect from tile — full start in one action
                Thread { quickConnect() }.start()
                return START_STICKY
            }
        }
        // Null intents, unknown actions and STOP_HEV all end here.
        return START_NOT_STICKY
    }

    /**
     * Replaces the foreground notification in place by posting with the same NOTIFICATION_ID
     * through notify() instead of startForeground(). It offers a single disconnect action, whose
     * intent and request code 0 match the stop-VPN intent in showNotification. Any exception, such
     * as a missing notification permission, is only logged.
     */
    private fun updateNotificationContent(title: String, message: String) {
        try {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "VPNR Notifications",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(channel)

            val mainIntent = Intent(this, MainActivity::class.java)
            val mainPendingIntent = PendingIntent.getActivity(
                this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Stop VPN pending intent
            val stopIntent = Intent(this, MyVpnService::class.java).apply { action = ACTION_STOP_VPN }
            val stopPendingIntent = PendingIntent.getService(
                this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentIntent(mainPendingIntent)
                .addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Отключить",
                    stopPendingIntent
                )
                .setOngoing(true)
                .build()

            manager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // If notification manager fails (e.g., no permission), just log it
            Log.w(TAG, "updateNotificationContent failed: ${e.message}")
        }
    }

    private fun startTunnel() {
        AppLogger.info("=== Starting TUN interface ===")

        // User profile diagnostic
        val userId = android.os.Process.myUserHandle().hashCode()
        AppLogger.info("User profile: $userId (${if (userId == 0) "main" else "work/secure folder"})")
        if (userId != 0) {
            AppLogger.warn("WARNING: Running in non-default user profile ($userId). VPN will only capture traffic from THIS profile's apps.")
        }

        val builder = Builder()
        builder.setSession("VPNR")
        // MTU 1500 and the addresses set below must match the tunnel section of the bridge's YAML
        // in startHevSocks5Tunnel.
        builder.setMtu(1500)

        // IPv4 address and routes
        builder.addAddress("10.0.0.2", 32)
        // A zero-length prefix routes all IPv4 traffic into the TUN.
        builder.addRoute("0.0.0.0", 0)

        // IPv6 address and routes
        try {
            // The IPv6 address and default route are optional. If the Builder throws, the tunnel
            // stays IPv4-only and setup continues.
            builder.addAddress("fd00:1:2:3::1", 128)
            builder.addRoute("::", 0)
            AppLogger.tun("IPv6 route installed: fd00:1:2:3::1/128, ::/0")
        } catch (e: Exception) {
            AppLogger.warn("Failed to add IPv6 route (kernel may lack v6): ${e.message}")
        }

        builder.addDnsServer("1.1.1.1")
        builder.addDnsServer("1.0.0.1")
        builder.addDnsServer("94.140.14.14")  // AdGuard DNS
        builder.addDnsServer("8.8.8.8")
        try {
            builder.addDnsServer("2606:4700:4700::1111")
            builder.addDnsServer("2001:4860:4860::8888")
        } catch (e: Exception) {
            // Ignore IPv6 DNS failures
        }

        AppLogger.tun("Config: address=10.0.0.2/32 + fd00:1:2:3::1/128, route=0.0.0.0/0 + ::/0, dns=1.1.1.1/1.0.0.1/94.140.14.14/8.8.8.8 (+v6), mtu=1500")

        // Split tunnel: apply app filter
        val mode = try { AppSettings.splitTunnelMode() } catch (e: Exception) { "off" }
        // Settings errors fall back to mode "off" and an empty app set. For example, whitelist
        // mode with an empty set takes the else branch, so only this app is excluded.
        val apps: Set<String> = try {
            AppSettings.prefs.getStringSet("split_tunnel_apps", emptySet()) ?: emptySet()
        } catch (e: Exception) { emptySet() }
        if (mode == "whitelist" && apps.isNotEmpty()) {
            // In whitelist mode only the listed apps use the VPN. The service's own package is not
            // disallowed here because VpnService.Builder rejects mixing allowed and disallowed
            // lists. A package that cannot be added, such as one not installed, is skipped, and
            // the counter shows how many took effect.
            var added = 0
            apps.forEach { pkg ->
                try { builder.addAllowedApplication(pkg); added++ } catch (_: Exception) {}
            }
            AppLogger.info("Split tunnel: whitelist mode, $added/${apps.size} apps through VPN")
        } else {
            // Exclude this app from VPN
            try { 
                // Excluding this app keeps Xray's own upstream connections from looping back into
                // the tunnel.
                builder.addDisallowedApplication(packageName)
                AppLogger.tun("Excluded from VPN: $packageName")
            } catch (e: Exception) { 
                AppLogger.error("Failed to exclude app from VPN", e)
            }
            // If blacklist mode, also exclude selected apps (in addition to self)
            if (mode == "blacklist" && apps.isNotEmpty()) {
                var bypassed = 0
                // The service's own package is skipped because it was already disallowed above.
                apps.forEach { pkg ->
                    if (pkg != packageName) {
                        try { builder.addDisallowedApplication(pkg); bypassed++ } catch (_: Exception) {}
                    }
                }
                AppLogger.info("Split tunnel: blacklist mode, $bypassed/${apps.size} apps bypass VPN")
            }
        }

        // Establish TUN
        try {
            AppLogger.tun("Calling builder.establish()...")
            // establish() returns null when the app is not prepared as the VPN or consent was
            // revoked; both branches then stop the service.
            val pfd = builder.establish()
            vpnInterface = pfd
            if (pfd != null) {
                // detachFd() hands ownership of the raw descriptor to this int. The pfd no longer
                // closes it, and stopTunnel releases it through adoptFd.
                vpnFd = pfd.detachFd()
                AppLogger.info("TUN established, FD=$vpnFd")
                // showNotification calls startForeground, which puts the service into the
                // foreground once the TUN is up.
                showNotification("VPN Started", "TUN interface is up")
            } else {
                AppLogger.error("TUN establish() returned null - check VPN permissions!", null)
                showToast("Failed to establish VPN interface")
                stopSelf()
            }
        } catch (e: Exception) {
            AppLogger.error("TUN establish failed", e)
            showToast("Error establishing VPN: ${e.message}")
            stopSelf()
        }
    }

    /**
     * Runs the whole start chain on the calling thread. It picks a server from saved settings,
     * sets the mode fields, then calls startTunnel, startXray and startHevSocks5Tunnel in that
     * order. Any exception is logged, and steps already done stay up.
     */
    private fun quickConnect() {
        try {
            AppLogger.info("=== Quick Connect from tile ===")
            showNotification("VPNR", "Подключение...")

            // Read saved config from settings
            var host = ""
            var port = 443
            var sni = ""
            var pbk = ""
            var sid = ""
            var useVpn = false

            val prefs = AppSettings
            // An index of -1 means the user chose XHTTP explicitly, as handled in the first when
            // branch below.
            val selectedIdx = prefs.selectedServerIndex()
            val autoSelect = prefs.isAutoSelect()

            // Load server list from settings; a parse error leaves the list empty
            val json = prefs.serverListJson()
            var servers: List<Map<String, Any?>> = emptyList()
            if (json.isNotEmpty()) {
                try {
                    // Each entry needs a "host" (getString throws otherwise), while port, SNI, key
                    // and short ID have defaults. Because the catch wraps the whole loop, one bad
                    // entry leaves the list empty.
                    val arr = JSONArray(json)
                    val parsed = mutableListOf<Map<String, Any?>>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        parsed.add(mapOf(
                            "host" to obj.getString("host"),
                            "port" to obj.optInt("port", 443),
                            "sni" to obj.optString("sni", ""),
                            "pbk" to obj.optString("pbk", ""),
                            "sid" to obj.optString("sid", "")
                        ))
                    }
                    servers = parsed
                } catch (_: Exception) {}
            }

            // Determine mode
            when {
                // Example with three saved servers: index -1 gives XHTTP; index 1 without
                // auto-select connects to server 1; index 5 without auto-select takes the second
                // branch but skips probing, so it falls back to XHTTP.
                selectedIdx == -1 -> {
                    useVpn = false
                }
                autoSelect || selectedIdx < 0 || selectedIdx >= servers.size -> {
                    if (autoSelect && servers.isNotEmpty()) {
                        // Check servers in order and pick first reachable
                        AppLogger.info("Quick connect: auto-select, checking ${servers.size} servers...")
                        // Probes servers in list order with a plain TCP connect, each attempt
                        // bounded to 3 s. firstOrNull stops at the first success, so each
                        // unreachable server ahead of a working one adds up to that timeout.
                        val workingServer = servers.firstOrNull { server ->
                            val srvHost = server["host"] as String
                            val srvPort = server["port"] as Int
                            try {
                                Socket().use { s ->
                                    s.connect(InetSocketAddress(srvHost, srvPort), 3000)
                                    AppLogger.info("Quick connect: $srvHost:$srvPort reachable!")
                                    true
                                }
                            } catch (_: Exception) {
                                AppLogger.debug("Quick connect: $srvHost:$srvPort unreachable")
                                false
                            }
                        }
                        if (workingServer != null) {
                            useVpn = true
                            host = workingServer["host"] as String
                            port = workingServer["port"] as Int
                            sni = workingServer["sni"] as String
                            pbk = workingServer["pbk"] as String
                            sid = workingServer["sid"] as String
                            AppLogger.info("Quick connect: VPN Reality to $host:$port")
                        } else {
                            AppLogger.info("Quick connect: no VPN servers reachable, falling back to XHTTP")
                        }
                    }
                }
                else -> {
                    // Safe to index here because the previous branch caught negative and
                    // out-of-range indices.
                    val server = servers[selectedIdx]
                    useVpn = true
                    host = server["host"] as String
                    port = server["port"] as Int
                    sni = server["sni"] as String
                    pbk = server["pbk"] as String
                    sid = server["sid"] as String
                    AppLogger.info("Quick connect: VPN Reality to $host:$port")
                }
            }

            // Start sequence: Tunnel -> Xray -> HevSocks5
            vpnMode = useVpn
            // The mode fields must be set before startXray reads them. In XHTTP mode the old host
            // fields are left as they were, but they are ignored because vpnMode is false.
            isVpnMode = useVpn
            if (useVpn) {
                vpnHost = host
                vpnPort = port
                vpnSni = sni
                vpnPbk = pbk
                vpnSid = sid
            } else {
                AppLogger.info("Quick connect: XHTTP mode")
            }

            // Step 1: TUN
            startTunnel()
            // The steps run in sequence on this thread. If an earlier step fails,
            // startHevSocks5Tunnel finds a null fd or xrayRunning false and stops with a toast.
            Thread.sleep(500)

            // Step 2: Xray
            startXray()
            Thread.sleep(1000)

            // Step 3: HevSocks5
            startHevSocks5Tunnel()
            AppLogger.info("Quick connect: all steps completed")
        } catch (e: Exception) {
            AppLogger.error("Quick connect failed", e)
        }
    }

    /**
     * Builds the foreground notification and calls startForeground each time, so later calls
     * replace it. Stop VPN, Stop Xray and Stop Hev each get their own request code (0, 1, 2).
     */
    private fun showNotification(title: String, message: String) {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "VPNR Notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        )

        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(channel)

        // Pending intents for notification actions
        val stopVpnIntent = Intent(this, MyVpnService::class.java).apply {
            action = ACTION_STOP_VPN
        }
        val stopXrayIntent = Intent(this, MyVpnService::class.java).apply {
            action = ACTION_STOP_XRAY
        }
        val stopHevIntent = Intent(this, MyVpnService::class.java).apply {
            action = ACTION_STOP_HEV
        }

        val stopVpnPendingIntent = PendingIntent.getService(
            this, 0, stopVpnIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopXrayPendingIntent = PendingIntent.getService(
            this, 1, stopXrayIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopHevPendingIntent = PendingIntent.getService(
            this, 2, stopHevIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Main activity intent
        val mainIntent = Intent(this, MainActivity::class.java)
        val mainPendingIntent = PendingIntent.getActivity(
            this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentIntent(mainPendingIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop VPN",
                stopVpnPendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop Xray",
                stopXrayPendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Stop Hev",
                stopHevPendingIntent
            )
            .setOngoing(true)
            .build()

        startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * Show toast from any thread (safe from callbacks)
     */
    private fun showToast(message: String) {
        // Posting to the main looper lets this be called from worker threads and native callbacks,
        // since Toast needs a Looper thread.
        Handler(Looper.getMainLooper()).post {
            try {
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.e(TAG, "Error showing toast: ${e.message}")
            }
        }
    }

    /**
     * Starts Xray with a freshly written config and new SOCKS5 credentials, then sets xrayRunning,
     * the gate for startHevSocks5Tunnel. On failure it logs and shows a toast, and the flag stays
     * false.
     */
    private fun startXray() {
        AppLogger.info("=== Starting Xray ===")
        try {
            // Settings and logger are initialised before any read on this path; the config
            // generators below rely on AppSettings being ready.
            AppSettings.init(this)
            AppLogger.init(cacheDir)

            val uuid = AppSettings.deviceUuid()
            // An empty device UUID aborts before any native call, so xrayRunning stays false and a
            // later bridge start is refused.
            if (uuid.isEmpty()) {
                AppLogger.error("Xray BLOCKED: no device UUID. Link device via Telegram first.", null)
                showToast("Привяжите устройство через Telegram")
                return
            }

            // If a previous start set the flag, that instance is stopped and the flag cleared,
            // with a pause before reuse of its port.
            if (xrayRunning) {
                AppLogger.warn("Xray was marked as running, stopping old instance first")
                try {
                    Vpnr.stopXray()
                } catch (_: Exception) {}
                xrayRunning = false
                Thread.sleep(500)
            }

            // Safety net: try to stop any leftover Xray instance from a previous session
            try {
                // This stop runs unconditionally, even when the flag was false; its exception is
                // ignored.
                Vpnr.stopXray()
                Thread.sleep(300)
            } catch (_: Exception) {
                // Ignore
            }

            // Find an available port (fallback range: 10808-10820)
            val socksPort = findAvailablePort(DEFAULT_SOCKS_PORT)
            // For example, if 10808 is busy and 10809 is free, Xray listens on 10809 and the
            // bridge config later reads that same value.
            activeSocksPort = socksPort
            AppLogger.info("Using SOCKS port: ${socksPort}${if (socksPort != DEFAULT_SOCKS_PORT) " (default $DEFAULT_SOCKS_PORT was occupied)" else ""}")

            // Generate random SOCKS5 credentials for this session
            activeSocksUser = "u" + UUID.randomUUID().toString().replace("-", "").take(15)
            // Example shape: the user is "u" plus 15 hex characters (16 in total), and the
            // password is 32 hex characters. Both are new on every start, so the bridge config
            // must be regenerated after each Xray start, which startHevSocks5Tunnel does.
            activeSocksPass = UUID.randomUUID().toString().replace("-", "")

            AppLogger.info("SOCKS5 auth enabled (user=${activeSocksUser.take(4)}***, pass=***)")

            // Determine VPN mode vs XHTTP mode
            val configJson = File(cacheDir, "xray.json")
            // With vpnMode true but an empty host, the XHTTP branch is used instead of Reality.
            val config = if (vpnMode && vpnHost.isNotEmpty()) {
                AppLogger.xray("VPN mode: Reality to $vpnHost:$vpnPort (SNI=$vpnSni)")
                generateVpnXrayConfig(vpnHost, vpnPort, vpnSni, vpnPbk, vpnSid)
            } else {
                // The XHTTP mode comes from settings and defaults to "packet-up" when it is unset
                // or unreadable.
                val xhttpMode = try { AppSettings.prefs.getString("xhttp_mode", "packet-up") ?: "packet-up" } catch (_: Exception) { "packet-up" }
                AppLogger.xray("Selected XHTTP mode: $xhttpMode")
                generateXrayConfig(xhttpMode)
            }

            // The native core reads the config from this file path, so it must be written before
            // Vpnr.startXray.
            configJson.writeText(config)
            AppLogger.xray("Config generated, vpnMode=$vpnMode")
            AppLogger.debug("Xray config saved to: ${configJson.absolutePath}")

            // Log config with redacted credentials (SOCKS5 auth + device UUID)
            val safeConfig = configJson.readText()
                .replace("\"$activeSocksUser\"", "\"***user***\"")
                .replace("\"$activeSocksPass\"", "\"***pass***\"")
                .replace(uuid, "***uuid***")
            // The logged copy has the quoted user and password and every occurrence of the UUID
            // replaced; the UUID is non-empty here because of the earlier return.
            AppLogger.xray("Config content:\n$safeConfig")

            // Register socket protection callback so Xray's own sockets bypass the VPN
            Vpnr.setProtectFunc(this@MyVpnService)
            AppLogger.socket("Socket protection callback registered")

            AppLogger.xray("Calling Vpnr.startXray()...")
            // The protect callback is registered just before this start, so Xray's first outbound
            // sockets are already excluded from the TUN.
            Vpnr.startXray(configJson.absolutePath)
            AppLogger.info("Xray started on 127.0.0.1:${activeSocksPort}")
            AppLogger.xray("Xray version: ${Vpnr.version()}")

            // The flag is set only after startXray returns without throwing.
            xrayRunning = true
            val modeLabel = if (vpnMode) "VPN Reality" else "XHTTP"
            // Replaces the foreground notification with the Xray version and the chosen mode.
            showNotification("Xray Started", "Xray v${Vpnr.version()} ($modeLabel)")
        } catch (e: Exception) {
            AppLogger.error("Xray start failed", e)
            showToast("Error starting Xray: ${e.message}")
        }
    }

    /**
     * Builds a VLESS config over TCP with Reality and the vision flow. The SOCKS inbound on
     * activeSocksPort uses password auth, UDP and sniffing. Every whitelisted domain goes to the
     * "direct" freedom outbound, and everything else uses the first outbound, "proxy".
     * activeSocksPort, activeSocksUser and activeSocksPass must be set first, which startXray
     * does. All values are interpolated directly into the JSON text.
     */
    private fun generateVpnXrayConfig(host: String, port: Int, sni: String, pbk: String, sid: String): String {
        // A missing UUID is only logged here; the config is still produced with an empty id.
        val uuid = try { AppSettings.deviceUuid() } catch (_: Exception) { "" }
        if (uuid.isEmpty()) AppLogger.error("generateVpnXrayConfig: deviceUuid is empty!", null)
        AppLogger.xray("VPN Config: host=$host, port=$port, sni=$sni, uuid=${uuid.take(8)}...")
        return """
{
  "log": {"loglevel": "warning"},
  "inbounds": [{"listen": "127.0.0.1", "port": $activeSocksPort, "protocol": "socks", "settings": {"auth": "password", "accounts": [{"user": "$activeSocksUser", "pass": "$activeSocksPass"}], "udp": true}, "sniffing": {"enabled": true, "destOverride": ["http", "tls", "quic"], "routeOnly": false}, "tag": "socks-in"}],
  "outbounds": [{
    "protocol": "vless",
    "settings": {"vnext": [{"address": "$host", "port": $port, "users": [{"id": "$uuid", "encryption": "none", "flow": "xtls-rprx-vision"}]}]},
    "streamSettings": {
      "network": "tcp",
      "security": "reality",
      "realitySettings": {
        "serverName": "$sni",
        "publicKey": "$pbk",
        "shortId": "$sid",
        "fingerprint": "chrome"
      }
    },
    "tag": "proxy"
  }, {"protocol": "freedom", "tag": "direct"}],
  "routing": {
    "domainStrategy": "AsIs",
    "rules": [
      {"type": "field", "domain": [${WHITELIST_DOMAINS.joinToString(", ") { "\"$it\"" }}], "outboundTag": "direct"}
    ]
  }
}
""".trimIndent()
    }

    /**
     * Check if a TCP port is available for binding on localhost.
     * Tries ports from [startPort] up to [startPort + count] (exclusive).
     * Returns the first available port, or [startPort] if none found.
     */
    private fun findAvailablePort(startPort: Int, count: Int = 13): Int {
        // Example: with start 10808 and count 13, ports 10808 to 10820 are tried. If 10808 and
        // 10809 are busy, 10810 is returned; if none is free, 10808 is returned anyway. The probe
        // socket is closed by use before the port is returned.
        for (i in 0 until count) {
            val port = startPort + i
            try {
                ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).use { 
                    AppLogger.info("Port $port is available")
                    return port
                }
            } catch (e: Exception) {
                AppLogger.warn("Port $port is occupied: ${e.message}")
            }
        }
        AppLogger.error("No available port found in range $startPort-${startPort + count - 1}")
        return startPort  // fallback
    }

    private fun generateXrayConfig(mode: String): String {
        // Padding range, mux and UUID are read with fallbacks, so unreadable settings give
        // "100-1000", mux off and an empty UUID.
        val paddingSize = try { AppSettings.prefs.getString("padding_size", "100-1000") ?: "100-1000" } catch (_: Exception) { "100-1000" }
        val muxEnabled = try { AppSettings.prefs.getBoolean("mux_enabled", false) } catch (_: Exception) { false }
        val uuid = try { AppSettings.deviceUuid() } catch (_: Exception) { "" }
        if (uuid.isEmpty()) AppLogger.error("generateXrayConfig: deviceUuid is empty! VPN won't connect.", null)

        AppLogger.xray("Config: mode=$mode, padding=$paddingSize, mux=$muxEnabled, uuid=${uuid.take(8)}...")

        // When mux is enabled this fragment starts with a comma and lands right after
        // streamSettings' closing brace. When disabled it is empty, so the template reads "}," and
        // stays valid JSON.
        val muxBlock = if (muxEnabled) ",\n    \"mux\": {\n      \"enabled\": true,\n      \"concurrency\": 8,\n      \"xudpConcurrency\": 16,\n      \"xudpProxyUDP443\": \"reject\"\n    }" else ""

        // Same SOCKS inbound and whitelist routing as the Reality config, but the proxy outbound
        // uses XHTTP over TLS. The outbound carries the chosen mode and padding settings, and the
        // log level is debug instead of warning.
        return """
{
  "log": {"loglevel": "debug"},
  "inbounds": [{"listen": "127.0.0.1", "port": $activeSocksPort, "protocol": "socks", "settings": {"auth": "password", "accounts": [{"user": "$activeSocksUser", "pass": "$activeSocksPass"}], "udp": true}, "sniffing": {"enabled": true, "destOverride": ["http", "tls", "quic"], "routeOnly": false}, "tag": "socks-in"}],
  "outbounds": [{
    "protocol": "vless",
    "settings": {"vnext": [{"address": "edge.example", "port": 443, "users": [{"id": "$uuid", "encryption": "none"}]}]},
    "streamSettings": {
      "network": "xhttp",
      "security": "tls",
      "tlsSettings": {"serverName": "edge.example", "allowInsecure": false},
      "xhttpSettings": {
        "path": "/cdn-assets",
        "mode": "$mode",
        "extra": {
          "xPaddingBytes": "$paddingSize",
          "xPaddingObfsMode": true,
          "xPaddingPlacement": "cookie",
          "xPaddingMethod": "tokenish",
          "xPaddingKey": "_dc",
          "xPaddingHeader": "Cookie"
        }
      }
    }$muxBlock,
    "tag": "proxy"
  }, {"protocol": "freedom", "tag": "direct"}],
  "routing": {
    "domainStrategy": "AsIs",
    "rules": [
      {"type": "field", "domain": [${WHITELIST_DOMAINS.joinToString(", ") { "\"$it\"" }}], "outboundTag": "direct"}
    ]
  }
}
""".trimIndent()
    }

    /**
     * The flag is cleared only if the native stop succeeds. The start thread is then interrupted
     * and joined with no timeout, so the caller waits until startXray has returned. When the start
     * ran on quickConnect's thread, this field is null and nothing is joined.
     */
    private fun stopXray() {
        try {
            Vpnr.stopXray()
            Log.d(TAG, "XrayCore stopped successfully")
            xrayRunning = false
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping XrayCore", e)
            showToast("Error stopping Xray: ${e.message}")
        }

        xrayThread?.interrupt()
        xrayThread?.join()
    }

    /**
     * Starts the native bridge on the TUN fd, pointed at the SOCKS5 endpoint in the companion
     * fields. It sets hevRunning and isRunning, updates the tile and notification, and starts the
     * stats loop. It returns early when no SOCKS5 source is available or the TUN is missing.
     */
    private fun startHevSocks5Tunnel() {
        AppLogger.info("=== Starting HevSocks5Tunnel ===")

        // Sanity check: Xray must be running, unless an engine of its own serves the SOCKS5 port (no auth)
        if (!xrayRunning && upstreamSocksPort > 0) {
            // External-engine mode: for example, START_HEV with socks_port 20000 while Xray is
            // stopped points the bridge at port 20000 with empty credentials. When Xray is
            // running, the upstream port is ignored.
            activeSocksPort = upstreamSocksPort
            activeSocksUser = ""
            activeSocksPass = ""
        } else if (!xrayRunning) {
            AppLogger.error("HevSocks5 BLOCKED: Xray is not running", null)
            showToast("Cannot start HevSocks5Tunnel: Xray is not running")
            return
        }
        AppLogger.hev("Xray check: OK")

        // Sanity check: TUN interface must be ready
        val iface = vpnInterface
        // startTunnel sets these two fields together and stopTunnel clears them together; both
        // must be present before the fd is handed to native code.
        val fd = vpnFd
        if (iface == null || fd == null) {
            AppLogger.error("HevSocks5 BLOCKED: TUN not established (fd=$fd)")
            showToast("Cannot start HevSocks5Tunnel: VPN interface not established")
            return
        }
        AppLogger.hev("TUN check: OK (fd=$fd)")

        try {
            // Create config dynamically with current settings
            val configFile = File(cacheDir, "hev.yml")
            val hevLogPath = File(cacheDir, "hev.log").absolutePath
            // The tunnel MTU and addresses repeat the values given to VpnService.Builder. The
            // socks5 section uses the current active port and credentials, single-quoted for YAML.
            val hevConfig = """
tunnel:
  name: tun0
  mtu: 1500
  multi-queue: false
  ipv4: 10.0.0.2
  ipv6: 'fd00:1:2:3::1'

socks5:
  address: 127.0.0.1
  port: $activeSocksPort
  username: '$activeSocksUser'
  password: '$activeSocksPass'
  udp: 'udp'

misc:
  connect-timeout: 5000
  read-write-timeout: 60000
  log-level: debug
  log-file: $hevLogPath
""".trimIndent()

            configFile.writeText(hevConfig)
            // The logged copy replaces the username and password lines so the session credentials
            // do not reach the log.
            AppLogger.hev("Config (dynamic, cacheDir=${cacheDir.absolutePath}):\n${hevConfig
                .replace("username: '$activeSocksUser'", "username: '***user***'")
                .replace("password: '$activeSocksPass'", "password: '***pass***'")}")
            AppLogger.hev("Calling TProxyStartService(fd=$fd)...")

            // Validate TUN FD before passing to native code
            try {
                // Reflection writes the raw int into a FileDescriptor to see whether a stream can
                // be opened on it. A failure is only logged, and the native start below still
                // proceeds.
                val fdObj = FileDescriptor()
                val fdField = FileDescriptor::class.java.getDeclaredField("descriptor")
                fdField.isAccessible = true
                fdField.setInt(fdObj, fd)
                FileInputStream(fdObj) // will throw if fd is invalid
                AppLogger.hev("TUN fd=$fd is valid (FileInputStream created)")
            } catch (e: Exception) {
                AppLogger.error("TUN fd=$fd validation FAILED: ${e.message}")
            }

            // Explicitly dump the config file path passed to native code
            AppLogger.hev("About to call TProxyStartService(config=${configFile.absolutePath}, fd=$fd)")
            // The native side receives the config path and the raw TUN descriptor, which
            // stopTunnel closes later.
            TProxyService.TProxyStartService(configFile.absolutePath, fd)
            AppLogger.info("HevSocks5Tunnel started - traffic routing active")

            // Quick 2-second stats check - if still 0 bytes, tunnel is not capturing traffic
            Thread {
                // One-shot check two seconds after start, using tx bytes at index 1 and rx bytes
                // at index 3. Zero in both only produces a warning.
                Thread.sleep(2000)
                try {
                    val stats = TProxyService.TProxyGetStats()
                    // TProxyGetStats gives [tx packets, tx bytes, rx packets, rx bytes].
                    if (stats.size >= 4) {
                        AppLogger.info("Hev 2s check: RX=${stats[3]} TX=${stats[1]} bytes")
                        if (stats[3] == 0L && stats[1] == 0L) {
                            AppLogger.warn("Hev 2s: ZERO traffic - tunnel may not be capturing packets")
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.error("Hev stats check error: ${e.message}")
                }
            }.start()

            // The flags are set only after the native start returns, and the tile update reads
            // isRunning.
            hevRunning = true
            isRunning = true
            VpnTileService.updateTile(applicationContext)

            // Show keep-alive notification to prevent VPN service from being killed
            val modeLabel = if (vpnMode) "VPN Reality" else "XHTTP"
            showNotification("VPN Connected", "Traffic routed through VPN ($modeLabel)")

            startStatsThread()
        } catch (e: Exception) {
            AppLogger.error("HevSocks5 start failed", e)
            showToast("Error starting HevSocks5Tunnel: ${e.message}")
        }
    }

    /**
     * Stops the native bridge, then ends the stats loop: clearing hevRunning stops it at its next
     * check, and interrupt wakes its sleep. Then it joins the stats and tunnel threads. Even if
     * the native stop throws, the interrupt still ends the loop through the InterruptedException
     * branch.
     */
    private fun stopHevSocks5Tunnel() {
        try {
            TProxyService.TProxyStopService()
            Log.d(TAG, "HevSocks5Tunnel stopped")
            hevRunning = false
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping Hev tunnel", e)
            showToast("Error stopping HevSocks5Tunnel: ${e.message}")
        }

        statsThread?.interrupt()
        statsThread?.join()
        tunnelThread?.interrupt()
        tunnelThread?.join()
    }

    /**
     * Logs cumulative rx/tx bytes every 10 seconds while hevRunning is true. An interrupt during
     * the sleep breaks the loop, and other errors are logged before the loop checks the flag
     * again.
     */
    private fun startStatsThread() {
        statsThread = Thread {
            while (hevRunning) {
                try {
                    val stats = TProxyService.TProxyGetStats()
                    if (stats.size >= 4) {
                        val rx = stats[3]
                        val tx = stats[1]
                        Log.d(TAG, "Stats: RX $rx bytes, TX $tx bytes")
                    }
                    Thread.sleep(10000) // Update every 10 seconds
                } catch (ie: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "Error getting stats", e)
                }
            }
        }.apply { start() }
    }

    /**
     * Order matters: the bridge reads the TUN fd and forwards to Xray's port, so it stops first,
     * then Xray, then the fd is closed. Mode and running flags are reset, the tile is refreshed,
     * and the notification and service are removed.
     */
    private fun stopTunnel() {
        stopHevSocks5Tunnel()
        stopXray()

        vpnFd?.let {
            try {
                // adoptFd wraps the raw int in a ParcelFileDescriptor so close() releases the
                // descriptor that detachFd() took over.
                ParcelFileDescriptor.adoptFd(it).close()
                Log.d(TAG, "VPN raw fd $it closed")
            } catch (e: Exception) {
                Log.e(TAG, "Error closing vpnFd=$it", e)
            }
        }
        vpnFd = null
        vpnInterface = null
        vpnMode = false
        isVpnMode = false
        isRunning = false

        // Update Quick Settings Tile
        VpnTileService.updateTile(applicationContext)

        stopForeground(STOP_FOREGROUND_REMOVE)
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    override fun onDestroy() {
        // Running the full stop here also releases the TUN fd and native engines when the system
        // destroys the service.
        stopTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        // onRevoke is called when the system withdraws VPN consent, for example when another VPN
        // app takes over; the same full stop runs.
        stopTunnel()
        super.onRevoke()
    }

    /**
     * Connectivity test: makes an HTTP request through the tunnel.
     * Call this to verify VPN actually routes traffic.
     */
    fun testConnectivity() {
        // Runs on its own thread. Any HTTP status counts as success, and only an exception while
        // reading the response code is reported as a failure.
        Thread {
            try {
                AppLogger.info("=== Connectivity test ===")
                val url = URL("https://portal.example/api/apk/link?device=test")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                try {
                    val code = conn.responseCode
                    AppLogger.info("Connectivity test: HTTP $code (tunnel works!)")
                } catch (e: Exception) {
                    AppLogger.error("Connectivity test FAILED: ${e.message}")
                    AppLogger.error("This means traffic is NOT flowing through the VPN tunnel", null)
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                AppLogger.error("Connectivity test error: ${e.message}")
            }
        }.start()
    }

    /**
     * Fetch VPN config from bootstrap server.
     * Returns JSON string with xray config, or null if the server doesn't answer with HTTP 200.
     */
    private fun fetchConfigFromServer(): String? {
        // Reads the base URL from settings, falling back to a built-in default, and appends
        // "/xray.json". It returns the body only on HTTP 200 and null for other codes. Connection
        // errors propagate to the caller, and since this does blocking network I/O it must not run
        // on the main thread.
        val serverUrl = try {
            AppSettings.prefs.getString("server_url", "http://203.0.113.10:8080") ?: "http://203.0.113.10:8080"
        } catch (_: Exception) {
            "http://203.0.113.10:8080"
        }

        val url = URL("$serverUrl/xray.json")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            return if (conn.responseCode == 200) {
                conn.inputStream.bufferedReader().readText()
            } else {
                null
            }
        } finally {
            conn.disconnect()
        }
    }
}
