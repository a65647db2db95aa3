package com.soltanex

import android.animation.Animator
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.net.route.ApiRouteClient
import app.vpn.AnimationStopper
import app.vpn.ApiClient
import app.ui3.LogCollector
import app.vpn.ConfigResult
import app.vpn.DebugReportTask
import app.vpn.HeartbeatSendJob
import app.vpn.ServerListPrefetchJob
import app.vpn.activityStartCoroutine
import app.vpn.LinkStatusCheck
import app.vpn.PacketSource
import app.vpn.ReadLogRequest
import app.vpn.LogBatch
import app.vpn.LogOutbox
import app.vpn.LogcatReader
import app.vpn.ProtectedApiResponse
import app.vpn.ShowDeviceSetupResult
import app.vpn.ShowErrorToast
import app.vpn.AppPrefs
import app.vpn.AppState
import app.vpn.BlinkingStatusAnimator
import app.vpn.ConnectionMode
import app.vpn.DebugLogger
import app.vpn.MessageRunnable
import app.vpn.ProbeState
import app.vpn.ServerInfo
import app.vpn.VpnServerInfo
import app.vpn.runDeviceUnlink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The controller activity: it holds the connection state, runs the jobs the split-out files in
 * app.vpn carry out, and executes the commands the Compose UI (NeonActivity) sends as NEON_* intents.
 */
class MainActivity : ComponentActivity() {
    lateinit var statusText: TextView
    lateinit var vpnrLetters: TextView
    private lateinit var titleText: TextView
    private lateinit var linkText: TextView

    val handler = Handler(Looper.getMainLooper())
    val uiHandler get() = handler
    val mainHandler get() = handler

    // Connection state, read and written by the connect, health and recovery jobs.
    var connectPending = false
    var hasConnectIntent = false
    var connectInProgress = false
    var isConnected = false
    var isConnecting = false
    var isDisconnecting = false
    var isStopping = false
        private set
    var checkingLink = false
    @JvmField var fetching = false
    var connectionMode = ConnectionMode.NONE
    var isRealityMode = false
    var realityVpnActive: Boolean
        get() = isRealityMode
        set(v) { isRealityMode = v }
    var activeMode = ""
    var activeConfig: ServerInfo? = null
        private set
    var activeConfigStartTime = 0L
        private set
    var lastActivityMillis = 0L
        private set
    val installStartMs = System.currentTimeMillis()
    var lastActivityMs = 0L
    var retryCount = 0
    var retryCount3 = 0
    var bytesTotal = 0L
    var badProbeCount = 0
    var reconnectCount = 0
    var lastRxBytes = 0L
    var lastTxBytes = 0L
    var cascadeJob: Job? = null
    var bunkerJob: Job? = null
    val failedServerIds = mutableSetOf<String>()
    var servers: List<ServerInfo> = emptyList()
    var cachedLinks: List<VpnServerInfo> = emptyList()
    var pendingConfig: VpnServerInfo? = null
    var lastError: String? = null

    /** True while the activity runs a command from an intent with no one looking at it. */
    var headless = false
        private set
    @Suppress("MemberVisibilityCanBePrivate")
    var isClosing = false
        private set
    @get:JvmName("isResumedNow")
    var isResumed = false
        private set

    @JvmField var connectAnimator: Animator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPrefs.ensureInitialized(this)
        setContentView(R.layout.activity_main)
        statusText = requireViewById<TextView>(R.id.statusText)
        vpnrLetters = requireViewById<TextView>(R.id.vpnrLetters)
        titleText = requireViewById<TextView>(R.id.connectionTitle)
        linkText = requireViewById<TextView>(R.id.linkText)
        updateLinkUi()
        activityAlive = true
        launchGeneration++
        DebugLogger.logInfo("MainActivity created generation=$launchGeneration action=${intent?.action}")
        handleIntent(intent)
        lifecycleScope.launch(block = activityStartCoroutine(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        checkLinkStatus()
        lifecycleScope.launch(Dispatchers.IO) { HeartbeatSendJob(this@MainActivity, connectionMode.name.lowercase(), activeConfig?.uid).run() }
    }

    override fun onPause() {
        isResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        activityAlive = false
        super.onDestroy()
    }

    /** The NEON_* commands come from the Compose UI; the activity then runs them without showing itself. */
    private fun handleIntent(intent: Intent?) {
        val action = intent?.action ?: return
        if (!action.startsWith("com.soltanex.")) return
        headless = true
        DebugLogger.logInfo("MainActivity intent $action")
        when (action) {
            "com.soltanex.NEON_UNLINK" -> lifecycleScope.launch(Dispatchers.IO) { runDeviceUnlink(this@MainActivity, null) }
            "com.soltanex.NEON_SEND_LOGS" -> sendLogs(intent.getBooleanExtra("retry_saved", false))
            "com.soltanex.NEON_SUPPORT" -> sendTicket(intent.getStringExtra("msg").orEmpty(), intent.getBooleanExtra("logs", false))
        }
    }

    /**
     * Sends the debug log to the backend through the outbox; with [retrySaved], sends again what
     * the outbox kept from earlier runs. LogCollector's state tells the UI how it went.
     */
    private fun sendLogs(retrySaved: Boolean) {
        if (retrySaved) Thread(LogcatReader(1, applicationContext, uploadDone(), true), "LogRetry").start()
        else LogOutbox.submitUpload(this, false, uploadDone())
    }

    /** Sends a support ticket: the user's [message], the device, the logs when asked, and the attached screenshot. */
    private fun sendTicket(message: String, withLogs: Boolean) =
        LogOutbox.submitPacket(this, PacketSource.TICKET, DebugReportTask(message, this, withLogs, apkBytes), uploadDone())

    private fun uploadDone(): (LogBatch?, String?) -> Unit {
        LogCollector.startCollection()
        return { batch: LogBatch?, error: String? ->
            runOnUiThread {
                val ok = batch != null && batch.failed == 0
                LogCollector.collectingState.value = false
                LogCollector.sendingState.value = false
                LogCollector.failedState.value = !ok
                LogCollector.setStatus(error ?: if (ok) "Логи отправлены" else "Не отправлено, повторим позже")
                closeActivity()
            }
        }
    }

    /** The screenshot the user attached to a support ticket (JPEG), if any. */
    var apkBytes: ByteArray? = null

    /** The debug log and this process's logcat, newest part, for a report. */
    fun collectDiagnostics(request: ReadLogRequest?, isDebugReport: Boolean = false): String =
        String(LogCollector.collectForUpload(this), Charsets.UTF_8)

    /** Loads the accepted config (cache first, else the backend), then fills the server list from it. */
    suspend fun fetchAllServers() {
        val result = withContext(Dispatchers.IO) { AppState.loadConfig(this@MainActivity, getHwid()) }
        DebugLogger.logInfo("fetchAllServers: config ${if (result is ConfigResult.Success) "ok" else "unavailable"}")
        ServerListPrefetchJob(this).run()
    }

    fun isLatestGeneration(): Boolean = activityAlive && !isFinishing

    /** Closes a headless run; a window the user opened stays. */
    fun closeActivity() {
        if (headless) {
            isClosing = true
            moveTaskToBack(true)
        }
    }

    fun setStatusText(text: String) {
        statusText.text = text
    }

    fun setConnectionTitle(text: String) {
        titleText.text = text
    }

    /** Shows [connected] or [connecting] (blinking) or idle on the status line and the letters. */
    private fun showConnectionState(connected: Boolean, connecting: Boolean) {
        isConnected = connected
        isConnecting = connecting
        if (connecting) {
            setStatusText("Подключение...")
            launchUi(BlinkingStatusAnimator(this, R.color.status_connecting, null))
        } else {
            setStatusText(if (connected) "VPN подключено" else "Отключено")
            launchUi(AnimationStopper(this, null))
        }
        MessageRunnable(this, connected, connecting).run()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launchUi(block: Any) {
        lifecycleScope.launch(block = block as suspend CoroutineScope.() -> Unit)
    }

    fun updateConnectionUi(connecting: Boolean = false, connected: Boolean = false) = showConnectionState(connected, connecting)

    fun applyStateChange(status: Boolean = false, connected: Boolean = status, waiting: Boolean = false) =
        showConnectionState(connected && !waiting, waiting)

    /** Asks the service to show [title] in its notification. */
    fun updateServiceNotification(title: String) {
        startVpnService(
            Intent("com.soltanex.UPDATE_NOTIFICATION")
                .putExtra("notif_title", title)
                .putExtra("notif_message", activeConfig?.name ?: title),
        )
    }

    /** Sends [intent] (an action of MyVpnService) to the service. */
    fun startVpnService(intent: Intent) {
        intent.setClassName(this, "com.soltanex.MyVpnService")
        startService(intent)
    }

    fun setActiveConfig(server: ServerInfo?) {
        activeConfig = server
        activeConfigStartTime = System.currentTimeMillis()
        lastActivityMillis = activeConfigStartTime
        if (server != null) AppPrefs.activeServerName = server.name
    }

    fun setCurrentServer(server: ServerInfo) = setActiveConfig(server)

    /** The device id the backend knows this device by; made once and kept. */
    fun getHwid(): String = AppState.deviceUuid(this)

    @get:JvmName("hwidValue")
    val hwid: String get() = getHwid()

    fun deviceId(): String = getHwid()

    fun authToken(): String = getHwid()

    fun isOnWifi(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(findNonVpnNetwork() ?: return false) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** The physical network under the VPN, or null when there is none. */
    fun findNonVpnNetwork(): Network? {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks.firstOrNull { n ->
            val caps = cm.getNetworkCapabilities(n)
            caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    fun isSubscriptionActive(): Boolean = MainActivity.isSubscriptionActive()

    /** When a friend link was last activated (ms); an "unlinked" answer right after it is not trusted. */
    var downloadSpeed = 0L

    /** Shows the account the device is linked to and the traffic left, from the prefs the link check wrote. */
    fun updateLinkUi() {
        linkText.text = if (AppPrefs.isLinked()) {
            val user = AppPrefs.prefs.getString("linked_username", "").orEmpty()
            "Привязано: $user · ${formatLimit(AppPrefs.remainingGb)}"
        } else {
            "Устройство не привязано"
        }
    }

    /** Asks the backend whether this device is linked and stores the answer. */
    fun checkLinkStatus() {
        lifecycleScope.launch(Dispatchers.IO) { LinkStatusCheck(this@MainActivity).run() }
    }

    /** Runs [block] off the main thread; null when it takes longer than 15 s. */
    suspend fun <T> runWithTimeout(tag: String, block: () -> T): T? = withContext(Dispatchers.IO) {
        var done = false
        withTimeoutOrNull(15_000L) { block().also { done = true } }.also { if (!done) DebugLogger.logWarn("$tag: no answer in 15 s") }
    }

    /** GETs [path] from the backend with the device id as token; the body of a 200, else null. */
    fun fetchAuthToken(path: String): String? =
        ApiClient(ApiRouteClient(this)).request(path, getHwid())?.takeIf { it.code == 200 }?.bodyText

    /** POSTs a JSON [body] to [path] with the device id as token. */
    fun vpnRestartPending(path: String, body: ByteArray): ProtectedApiResponse? = postApi(this, path, body)

    companion object {
        @JvmField var activityAlive = false
        @JvmField var initFlag = false
        @JvmField var launchGeneration = 0

        /** Paid time is left: the link status's expires_at lies ahead. */
        fun isSubscriptionActive(): Boolean {
            val expires = AppPrefs.expiresAt.takeIf { it.isNotBlank() && it != "null" } ?: return false
            val at = runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(expires.take(19)) }.getOrNull()
            return at != null && at.time > System.currentTimeMillis()
        }

        /** Start, success and failure of an attempt, as (connected, loading). */
        fun setConnectionState(activity: MainActivity, connected: Boolean, loading: Boolean, step: Int) =
            activity.showConnectionState(connected, loading)

        fun applyStateChange(activity: MainActivity, connected: Boolean, loading: Boolean, state: ProbeState) =
            activity.showConnectionState(connected, loading)

        /** direction: 1 started, 2 connected, 3 failed. */
        fun applyStateChange(activity: MainActivity, connecting: Boolean, connected: Boolean, direction: Int) =
            activity.showConnectionState(connected, connecting)

        @JvmStatic
        fun formatLimit(gb: Float): String = if (gb <= 0f) "без лимита" else String.format(Locale.US, "%.1f ГБ", gb)

        /** The app servers of the accepted config ([{uid,name,host,port,...}]); entries without host are skipped. */
        fun parseServers(json: String): List<ServerInfo> {
            val arr = JSONArray(json)
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val host = o.optString("host").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                fun str(k: String) = o.optString(k).takeIf { o.has(k) && !o.isNull(k) }
                ServerInfo(
                    o.optString("name", host), host, o.optInt("port", 443), o.optString("sni", host),
                    str("pbk"), str("sid"), o.optString("transport", "xhttp"), o.optString("type", "vpn"),
                    str("path"), str("mode"), o.optJSONObject("extra"), str("uid"),
                    o.optJSONArray("apps")?.let { a -> (0 until a.length()).map { a.getString(it) } }, str("ip"),
                    str("hy_password"), str("hy_obfs"), str("hy_obfs_password"), o.optBoolean("allow_insecure", false),
                    if (o.has("personal_auth")) o.optBoolean("personal_auth") else null,
                )
            }
        }

        fun parseAllServers(json: String): List<ServerInfo> = parseServers(json)

        /** The Reality servers of /vpn_servers.json; an entry without host fails the whole list. */
        fun parseVpnServers(json: String): List<VpnServerInfo> {
            val arr = JSONArray(json)
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val host = o.getString("host")
                VpnServerInfo(o.optString("name", host), host, o.optInt("port", 443), o.optString("sni", ""), o.optString("pbk", ""), o.optString("sid", ""))
            }
        }

        fun postApi(activity: MainActivity, path: String, body: ByteArray): ProtectedApiResponse? =
            ApiClient(ApiRouteClient(activity)).post(path, activity.getHwid(), body, "application/json")

        fun postJson(activity: MainActivity, path: String, body: ByteArray) = postApi(activity, path, body)

        fun autoConnect(activity: MainActivity, path: String, body: ByteArray) = postApi(activity, path, body)

        fun showDeviceSetupResult(code: Int?, activity: MainActivity) = activity.launchUi(ShowDeviceSetupResult(code, activity, null))

        fun showErrorToast(activity: MainActivity, error: Exception) = activity.launchUi(ShowErrorToast(activity, error, null))

        /** The accepted config's app-servers JSON. */
        fun getAccountKey(): String = AppPrefs.allServersJson
    }
}
