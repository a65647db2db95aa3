package com.soltanex

import android.animation.Animator
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.vpn.AcceptedConfig
import app.vpn.CascadeConnector
import app.vpn.ConfigResult
import app.vpn.ConnectRoutine
import app.vpn.FullVpnStartJob
import app.vpn.ProfileAccepted
import app.vpn.ProtocolUtils
import app.vpn.SubmarineParser
import app.vpn.SubmarineServer
import app.vpn.VpnStartJob
import app.vpn.XhttpProfile
import app.vpn.probeConnection
import app.vpn.tunnelStartupCoroutine
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.net.route.ApiRouteClient
import app.vpn.AnimationStopper
import app.vpn.ApiClient
import app.ui3.LogCollector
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
import app.vpn.RefHintSync
import app.vpn.ProtectedApiResponse
import app.vpn.ShowDeviceSetupResult
import app.vpn.ShowErrorToast
import app.vpn.AppPrefs
import app.vpn.AppState
import app.vpn.BlinkingStatusAnimator
import app.vpn.ConnectionMode
import app.vpn.DebugLogger
import app.vpn.LettersColorRunnable
import app.vpn.ProbeState
import app.vpn.ServerInfo
import app.vpn.VpnServerInfo
import app.vpn.runDeviceUnlink
import app.ui3.ProbeClassifier
import app.vpn.FastSwitchTimeout
import app.vpn.HealthProbeTask
import app.vpn.NetworkChangeRoutine
import app.vpn.NetworkRecoveryLoop
import app.vpn.NetworkTransport
import app.vpn.PhysicalNetworkInfo
import app.vpn.RecoveryNetworkCoroutine
import app.vpn.Verdict
import app.vpn.pingServer
import app.vpn.requestReconnect
import app.vpn.trafficRefreshCoroutine
import hev.htproxy.TProxyService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import java.text.SimpleDateFormat
import android.app.Dialog
import android.widget.Button
import android.widget.LinearLayout
import androidx.compose.runtime.mutableStateOf
import app.tasks.DeferredAction
import app.ui3.PendingUpdate
import app.ui3.SurfaceUpdateJob
import app.ui3.loadPendingUpdate
import app.vpn.AutoDownloadCoroutine
import app.vpn.BackgroundTask
import app.vpn.ExportDialogClickListener
import app.vpn.Manifest
import app.vpn.ResetDownloadBusyCoroutine
import app.vpn.UpdateCheckRunner
import app.vpn.UpdateChecker
import app.vpn.UpdateSurface
import app.vpn.VpnServiceHelper
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import javax.net.ssl.SSLSocketFactory
import java.util.Locale
import android.net.VpnService
import android.webkit.WebView
import app.vpn.Hysteria2Native
import app.vpn.UiActionRunnable
import app.vpn.VkOAuthWebViewClient
import app.vpn.startSfuBunkerTask
import app.vpn.startSubmarineVpn
import app.vpn.startTurnBunker2
import org.json.JSONObject
import android.app.AlertDialog
import android.os.CancellationSignal
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import app.ui3.BlockDeviceCoroutine
import app.ui3.DeviceInfo
import app.ui3.ServerApi
import app.ui3.UnblockDeviceCoroutine
import app.vpn.ActivityResultHandler
import app.vpn.Attempt
import app.vpn.AuthCallbackTask
import app.vpn.AuthFailure
import app.vpn.AuthFailureKind
import app.vpn.AuthStatus
import app.vpn.DialogActionListener
import app.vpn.FinalizedResult
import app.vpn.MainActionTask
import app.vpn.PauseOnDismissListener
import app.vpn.ScannerResumeListener
import app.vpn.SelectionClickListener
import app.vpn.TrafficLimitDialogListener
import app.vpn.checkFriendPending
import app.vpn.fetchSubscription
import app.vpn.linkDeviceByCode
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.util.UUID

/**
 * The controller activity: it holds the connection state, runs the jobs the files in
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
    var reconnectInProgress = false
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
    var downlinkStrikes = 0
    var silenceSinceMs = 0L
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
        ServerApi.appContext = applicationContext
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
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)
        AppPrefs.prefs.registerOnSharedPreferenceChangeListener(userTurnedOff)
        lifecycleScope.launch(block = activityStartCoroutine(this))
        lifecycleScope.launch(Dispatchers.IO) { RefHintSync.syncRefHint(this@MainActivity, "app_start") }
        if (!headless) checkForUpdates(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        resumeWork = listOfNotNull(checkLinkStatus(), activatePendingFriendLink(),
            lifecycleScope.launch(Dispatchers.IO) { HeartbeatSendJob(this@MainActivity, connectionMode.name.lowercase(), activeConfig?.uid).run() })
    }

    /** The link check, the friend link and the heartbeat that the last resume started; a close waits for them. */
    private var resumeWork: List<Job> = emptyList()

    override fun onPause() {
        isResumed = false
        super.onPause()
    }

    override fun onDestroy() {
        activityAlive = false
        getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)
        AppPrefs.prefs.unregisterOnSharedPreferenceChangeListener(userTurnedOff)
        super.onDestroy()
    }

    /**
     * The NEON_* commands come from the Compose UI; the activity then runs them without showing itself, over the
     * home, and closes once their work is done (closeActivity).
     */
    private fun handleIntent(intent: Intent?) {
        intent?.getIntExtra("bind_method", -1)?.takeIf { it >= 0 }?.let(::runLinkMethod)
        val action = intent?.action ?: return
        if (!action.startsWith("com.soltanex.")) return
        headless = true
        requireViewById<View>(android.R.id.content).visibility = View.INVISIBLE
        DebugLogger.logInfo("MainActivity intent $action")
        if (action in selfClosing) openCommands++
        when (action) {
            "com.soltanex.NEON_CONNECT" -> startConnect()
            "com.soltanex.NEON_APPLY_SELECTION" -> applySelection(
                intent.getStringExtra("neon_selection_uid"), intent.getBooleanExtra("neon_selection_auto", false),
                intent.getBooleanExtra("neon_connect_after", false),
            )
            "com.soltanex.NEON_RECONNECT" -> reconnect()
            "com.soltanex.NEON_UNLINK" -> lifecycleScope.launch(Dispatchers.IO) { runDeviceUnlink(this@MainActivity, null) }
            "com.soltanex.NEON_SEND_LOGS" -> sendLogs(intent.getBooleanExtra("retry_saved", false))
            "com.soltanex.NEON_SUPPORT" -> sendTicket(intent.getStringExtra("msg").orEmpty(), intent.getBooleanExtra("logs", false))
            "com.soltanex.NEON_CHECK_UPDATE" -> checkForUpdates(intent.getBooleanExtra("check_force", false))
            "com.soltanex.INSTALL_UPDATE" -> intent.getStringExtra("update_apk_path")?.let { installApkFile(File(it)) }
        }
        if (action in handedOn) closeWhenDone()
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
        LogOutbox.submitPacket(this, PacketSource.TICKET, DebugReportTask(message, this, withLogs, screenshotBytes), uploadDone())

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
    var screenshotBytes: ByteArray? = null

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

    /** The commands that end in closeActivity(), and those done once their work is (handed to the service). */
    private val selfClosing = setOf("com.soltanex.NEON_UNLINK", "com.soltanex.NEON_SEND_LOGS", "com.soltanex.NEON_SUPPORT", "com.soltanex.NEON_CHECK_UPDATE")
    private val handedOn = setOf("com.soltanex.NEON_CONNECT", "com.soltanex.NEON_APPLY_SELECTION", "com.soltanex.NEON_RECONNECT")
    private var openCommands = 0
    private var closing: Job? = null

    /** A headless command's work is done: the run closes once no other work is under way. A window the user opened stays. */
    fun closeActivity() {
        if (openCommands > 0) openCommands--
        closeWhenDone()
    }

    /**
     * Finishes a headless run, with no animation, once no work is under way: a command's own, the resume's, a connect
     * attempt (the VPN consent it waits for, the cascade, a reconnect, the wait for a network), an update download or
     * the update dialog. A run that keeps a connection (its health probe, recovery and traffic count) goes on out of
     * sight instead: its own task (the manifest's taskAffinity) moves to the background, and the home is in front again.
     */
    private fun closeWhenDone() {
        if (!headless || closing?.isActive == true) return
        closing = lifecycleScope.launch {
            do delay(250) while (openCommands > 0 || resumeWork.any { it.isActive } || connectPending || isConnecting || reconnectInProgress ||
                cascadeJob?.isActive == true || recoveryJob?.isActive == true || reconnecting?.isActive == true || bunkerConsentPending ||
                updateDownloading || updateDialog?.isShowing == true)
            if (hasConnectIntent) {
                moveTaskToBack(true)
                return@launch
            }
            isClosing = true
            finish()
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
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
        LettersColorRunnable(this, connected, connecting).run()
    }

    /** Runs a coroutine body of the Java jobs in app.vpn (a SuspendLambda) on the main thread. */
    @Suppress("UNCHECKED_CAST")
    internal fun launchUi(block: Any) {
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

    // Connect and disconnect: the jobs in app.vpn do the work.
    // VPN consent (ActivityResultHandler kind 1): granted, the start that asked for it runs again; refused, the attempt ends.
    @Suppress("UNCHECKED_CAST")
    @JvmField val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 1) as ActivityResultCallback<ActivityResult>)
    var pendingVpnPermission = false
    var submarinePermissionPending = false
    var pendingSubmarineConfig: String? = null
    var pendingXhttpProfile: XhttpProfile? = null
    var dataWarningShown = false
        private set

    /** The accepted config's Submarine servers JSON. */
    val submarineServersJson: String get() = AppPrefs.prefs.getString("submarine_servers_json", "") ?: ""
    val acceptedServers: List<ServerInfo> get() = runCatching { parseServers(appServersJson()) }.getOrDefault(emptyList())
    val candidateList: List<ProfileAccepted>
        get() = runCatching { JSONArray(submarineServersJson) }.getOrNull()?.let { a ->
            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { ProtocolUtils.parseSubmarineProfile(it, i) as? ProfileAccepted } }
        } ?: emptyList()
    val submarineServers: List<SubmarineServer> get() = candidateList.map { SubmarineServer(it.profile) }

    /** The power button: loads the config off the main thread, then connects with it. */
    fun startConnect() {
        if (isConnecting || connectPending) return
        connectPending = true
        lifecycleScope.launch(Dispatchers.IO, block = tunnelStartupCoroutine(this))
    }

    fun connectWithConfigResult(result: ConfigResult) {
        lifecycleScope.launch { ConnectRoutine(this@MainActivity, result).start() }
    }

    /** The user wants the VPN on from here until a disconnect. */
    fun markVpnWanted() = AppPrefs.setVpnUserWantsOn(true)

    /** The accepted config's servers become the activity's list (ConfigRepository has already written its prefs). */
    fun applyRuntimeConfig(accepted: AcceptedConfig) {
        servers = parseServers(accepted.snapshot.appServersJson)
    }

    fun applyConfig(accepted: AcceptedConfig) = applyRuntimeConfig(accepted)

    /** The tier shortcut needs the service to confirm its start, which this service does not report: the cascade runs. */
    fun connectTierOptimistic(source: String): Boolean = false

    fun startCascade(reason: String, allowFallback: Boolean) {
        DebugLogger.logInfo("startCascade($reason) mobileOnly=$allowFallback")
        val previous = cascadeJob
        cascadeJob = CoroutineScope(Dispatchers.Main).launch { CascadeConnector(this, previous, this@MainActivity, allowFallback).run() }
    }

    fun hasActiveConnection(): Boolean = isConnected || hasConnectIntent
    val isTierVerified: Boolean get() = hasActiveConnection()

    fun prepareForConnect() {
        lastError = null
        failedServerIds.clear()
    }

    fun showCancelButton() = setConnectionTitle("Подключение...")

    fun launchVpnPermission(intent: Intent) = activityLauncher.launch(intent)

    fun loadServers() {
        servers = acceptedServers
    }

    /** All cascade steps failed: the dialog offers the Bunker, a retry and sending the logs (UiActionRunnable 1). */
    fun showBunkerOffer(sslError: Boolean) {
        setStatusText(if (sslError) "Провайдер блокирует VPN" else "Не удалось подключиться")
        if (!headless) runOnUiThread(UiActionRunnable(1, this, sslError))
    }

    fun showMobileUnavailableIfNoData() {
        dataWarningShown = true
        if (!headless) Toast.makeText(this, "Гигабайты закончились — мобильные серверы недоступны", Toast.LENGTH_LONG).show()
    }

    fun waitForNetwork() {
        setStatusText("Ожидание сети...")
        updateConnectionUi()
        enterRecoveryMode()
    }

    /**
     * Starts the chain for [server] (Reality or XHTTP) in the service: TUN, Xray, then hev once Xray
     * runs (the pauses of FullVpnStartJob); the cascade probes it 2 s after.
     */
    fun connectXray(server: ServerInfo) {
        lastActivityMillis = System.currentTimeMillis()
        lifecycleScope.launch {
            startVpnService(
                Intent("com.soltanex.START_VPN").putExtra("vpn_mode", server.transport == "reality")
                    .putExtra("vpn_host", server.host).putExtra("vpn_port", server.port)
                    .putExtra("vpn_sni", server.sni).putExtra("vpn_pbk", server.pbk.orEmpty()).putExtra("vpn_sid", server.sid.orEmpty()),
            )
            delay(500)
            startVpnService(Intent("com.soltanex.START_XRAY"))
            delay(1000)
            startVpnService(Intent("com.soltanex.START_HEV"))
        }
    }

    /** Starts Hysteria2 for [server] (startHysteriaInline); the cascade probes it 2 s after. */
    fun connectHysteria(server: ServerInfo) {
        lifecycleScope.launch {
            try {
                startHysteriaInline(this@MainActivity, server)
            } catch (e: Exception) {
                lastError = e.message
                DebugLogger.logWarn("connectHysteria(${server.name}): ${e.message}")
            }
        }
    }

    fun connectVpn(server: VpnServerInfo) {
        lifecycleScope.launch { FullVpnStartJob(this@MainActivity, server).run() }
    }

    fun launchXhttpConnection() {
        lifecycleScope.launch { VpnStartJob(this@MainActivity).start() }
    }

    fun startTypedXhttpVpn(profile: XhttpProfile) = launchXhttpConnection()

    /** The manually picked Submarine starts (SubmarineVpnStarter). */
    fun launchSubmarine(candidate: ProfileAccepted) = startSubmarineVpn2(SubmarineServer(candidate.profile))

    /** The Bunker: asks for the VPN consent when it is missing (bunkerConsentPending marks the result for it), else starts it. */
    fun requestVpnPermission() {
        val consent = VpnService.prepare(this)
        if (consent == null) startBunkerVpn2() else {
            bunkerConsentPending = true
            activityLauncher.launch(consent)
        }
    }

    /**
     * "Войти через VK" for the Bunker: VK's OAuth page (base URL pref vk_oauth_url) in a WebView dialog;
     * VkOAuthWebViewClient catches the redirect to blank.html, the token is kept (bunker_vk_token) and the Bunker starts.
     */
    fun startVkOAuth() {
        val dialog = Ref.ObjectRef<Dialog>()
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = VkOAuthWebViewClient(dialog, { token ->
            AppPrefs.prefs.edit().putString("bunker_vk_token", token).apply()
            requestVpnPermission()
        }, this, setOf("vk.com"))
        val base = AppPrefs.prefs.getString("vk_oauth_url", null) ?: "https://oauth.vk.com"
        web.loadUrl("$base/authorize?client_id=YOUR_VK_APP_ID&display=mobile&redirect_uri=https://oauth.vk.com/blank.html&response_type=token&scope=offline")
        dialog.element = Dialog(this).apply { setContentView(web); show() }
    }

    fun hasNumericAddress(server: SubmarineServer): Boolean =
        SubmarineParser.IP_REGEX.matches(server.snapshot.label ?: server.snapshot.host)

    // --- Submarine and Bunker starts: the VPN consent result's flags and the starters. ---

    /** This build has no start for the new Submarine server (StartSubmarineVpn): the attempt ends. */
    fun endUnsupportedStart(what: String) {
        DebugLogger.logWarn("connect(): $what start is not in this build")
        isConnecting = false
        setConnectionState(this, false, false, 2)
    }

    /** A Bunker start waits for the VPN consent (read and cleared by ActivityResultHandler). */
    var bunkerConsentPending = false

    /** Set by ActivityResultHandler when the consent result starts the Bunker. */
    var bunkerEnabled = false

    /** Starts [entry], or the Submarine parked for the consent (pendingSubmarineConfig), kept in cascadeJob. */
    fun startSubmarineVpn2(entry: SubmarineServer?) {
        val server = entry ?: pendingSubmarineConfig?.let { ProtocolUtils.parseSnapshot(it) }?.let { SubmarineServer(it) }
        pendingSubmarineConfig = null
        if (server == null) {
            DebugLogger.logWarn("startSubmarineVpn2: no Submarine profile")
            setConnectionState(this, false, false, 2)
            return
        }
        cascadeJob = lifecycleScope.launch { startSubmarineVpn(this@MainActivity, server) }
    }

    /** Starts the Bunker: SFU through the VK call, falling back to VK TURN (StartSfuBunkerTask), kept in cascadeJob. */
    fun startBunkerVpn2() {
        cascadeJob = lifecycleScope.launch { startSfuBunkerTask(this, this@MainActivity, deviceId(), AppPrefs.bunkerVkLink) }
    }

    /** The Bunker over VK TURN (BunkerStartCoroutine), kept in cascadeJob. */
    fun startTurnBunker2() {
        cascadeJob = lifecycleScope.launch { startTurnBunker2(this) }
    }

    suspend fun verifyConnection(label: String): Boolean = withContext(Dispatchers.IO) {
        probeConnection().also { DebugLogger.logInfo("verifyConnection($label): ${it.describe()}") }.success
    }

    fun onConnectionEstablished() {
        hasConnectIntent = true
        connectPending = false
        updateServiceNotification(activeConfig?.name ?: "VPN подключено")
        startStatsTimers()
        startHealthProbing()
    }

    fun refreshConnectedUi() = updateLinkUi()

    /**
     * After a connect: the traffic left is fetched anew (trafficRefreshCoroutine), and every 10 s while a
     * connection is wanted hev's byte counts add up in total_download/total_upload, which the heartbeat sends.
     */
    fun startStatsTimers() {
        lastActivityMs = System.currentTimeMillis()
        statsJob?.cancel()
        statsJob = lifecycleScope.launch {
            launch(Dispatchers.IO, block = trafficRefreshCoroutine(this@MainActivity))
            var rx = 0L
            var tx = 0L
            while (hasConnectIntent) {
                delay(10_000)
                val stats = TProxyService.TProxyGetStats()
                // hev's counters start from 0 with each start of the tunnel.
                if (stats[3] < rx || stats[1] < tx) { rx = 0; tx = 0 }
                AppPrefs.prefs.edit().putLong("total_download", AppPrefs.totalDownload + stats[3] - rx)
                    .putLong("total_upload", AppPrefs.totalUpload + stats[1] - tx).apply()
                rx = stats[3]
                tx = stats[1]
            }
        }
    }

    /** Runs the tunnel health probe (HealthProbeTask) while a connection is wanted; a new start replaces the old loop. */
    fun startHealthProbing() {
        DebugLogger.logInfo("startHealthProbing: mode=${connectionMode.name}")
        healthJob?.cancel()
        healthJob = lifecycleScope.launch { HealthProbeTask(this@MainActivity).runProbeLoop(this) }
    }

    fun reportLinkEvent(proto: String, uid: String?) = DebugLogger.logInfo("LINK_EVENT proto=$proto uid=$uid")

    fun reportConnected(transport: String, serverId: String?) = reportLinkEvent(transport, serverId)

    fun markServerFailed(serverId: String?, reason: String) {
        if (serverId != null) failedServerIds.add(serverId)
        DebugLogger.logInfo("markServerFailed $serverId ($reason)")
    }

    // Health probe, reconnect, network change and recovery, fast switch, traffic.
    private var healthJob: Job? = null
    private var statsJob: Job? = null
    private var netChangeJob: Job? = null
    private var recoveryJob: Job? = null
    private val recoveryAttempt = Ref.IntRef()

    /** The servers (host:port) the fast switch has tried; cleared when a round ends in the cascade or in recovery. */
    val connectionTracker = mutableSetOf<String>()

    /** A new default network or its loss: NetworkChangeRoutine reconnects, 800 ms later, if the tunnel is gone. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = networkChanged()
        override fun onLost(network: Network) = networkChanged()
    }

    private fun networkChanged() {
        netChangeJob?.cancel()
        netChangeJob = lifecycleScope.launch { NetworkChangeRoutine(this@MainActivity).start(this) }
    }

    fun hasActiveTunnel(): Boolean = hasLiveTunnel(this)

    /** Polls for a physical network every 3 s (NetworkRecoveryLoop); once one is there the cascade starts again. */
    fun enterRecoveryMode() {
        recoveryJob?.cancel()
        val startTime = System.currentTimeMillis()
        recoveryJob = lifecycleScope.launch(Dispatchers.IO) { NetworkRecoveryLoop(this, this@MainActivity, recoveryAttempt, startTime) }
    }

    fun updateRecoveryUi() = setStatusText("Ожидание сети...")

    fun restartCascade() = launchUi(RecoveryNetworkCoroutine(this, null))

    fun autoSelectConnect(mobileOnly: Boolean) = startCascade("reconnect-autoselect", mobileOnly)

    /** Restarts the tunnel with [server] (FastSwitchTimeout: 30 s, then recovery); the health probe waits meanwhile. */
    suspend fun fastSwitchToServer(server: ServerInfo) {
        isDisconnecting = true
        FastSwitchTimeout(server, this).run()
    }

    /** A manual pick outside the accepted servers: the cached Reality link [server] (FullVpnStartJob), else XHTTP. */
    suspend fun performFastSwitch(cached: Boolean, server: VpnServerInfo?) {
        if (cached && server != null) FullVpnStartJob(this, server).run() else VpnStartJob(this).start()
    }

    /** The next Xray server (Reality/XHTTP) not failed nor tried yet whose TCP port answers within [timeoutMs]. */
    suspend fun findWorkingServer(timeoutMs: Int, tried: MutableSet<String>): ServerInfo? =
        servers.filter { it.transport != "hysteria2" && it.uid !in failedServerIds && "${it.host}:${it.port}" !in tried }
            .firstOrNull { tried.add("${it.host}:${it.port}") && pingServer(this, it, timeoutMs) >= 0 }

    /** A request through the tunnel gets an answer (probeConnection). */
    fun checkActualConnectivity(): Boolean = probeConnection().success

    /** The link status, which carries the traffic left (remaining_gb). */
    fun fetchTrafficStats(): String? = getFromBackend("/api/apk/link?device=${getHwid()}")

    fun updateTrafficDisplay(remainingGb: Float) = updateLinkUi()

    /** Tells the service to take the tunnel down. */
    fun stopVpn(userInitiated: Boolean) = startVpnService(Intent("com.soltanex.STOP_VPN"))

    fun stopServices(waitForFullCleanup: Boolean = false, disconnect: Boolean = false, bypassLatch: Boolean = false) {
        cascadeJob?.cancel()
        cascadeJob = null
        connectionMode = ConnectionMode.NONE
        stopVpn(false)
    }

    /** The power button when on: the user no longer wants the VPN; the tunnel goes down. */
    fun disconnect() {
        isDisconnecting = true
        AppPrefs.setVpnUserWantsOn(false)
        stopServices(disconnect = true)
        hasConnectIntent = false
        connectInProgress = false
        connectPending = false
        setActiveConfig(null)
        showConnectionState(false, false)
        isDisconnecting = false
    }

    fun disconnect2() = disconnect()

    /**
     * The user turned the VPN off elsewhere (the home's power button, the tile): a connection held here ends too
     * (disconnect, as MainActionTask 19), so no health probe, network change or recovery brings it back, and a headless
     * run closes.
     */
    private val userTurnedOff = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "vpn_user_wants_on" && !AppPrefs.vpnUserWantsOn && (hasConnectIntent || connectInProgress) && !isDisconnecting) {
            disconnect()
            closeWhenDone()
        }
    }

    /** Stores the server the user picked ([uid], or automatic) and, with [connectAfter], connects to it anew. */
    private fun applySelection(uid: String?, auto: Boolean, connectAfter: Boolean) {
        if (uid != null) AppPrefs.selectedServerUid = uid
        AppPrefs.isAutoSelectServer = auto
        DebugLogger.logInfo("applySelection uid=$uid auto=$auto connectAfter=$connectAfter")
        if (connectAfter) reconnect()
    }

    /** Switches a connection that is up to the current selection (ReconnectCoroutine); otherwise connects anew. */
    private fun reconnect() {
        if (hasActiveConnection()) return requestReconnect(this, "selection")
        reconnecting = lifecycleScope.launch {
            if (isConnecting || connectPending) {
                disconnect()
                delay(600L)
            }
            startConnect()
        }
    }

    /** reconnect()'s disconnect, pause and connect; a close waits for it. */
    private var reconnecting: Job? = null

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
    var friendLinkActivatedAt = 0L

    /** Shows the account the device is linked to and the traffic left, from the prefs the link check wrote. */
    fun updateLinkUi() {
        linkText.text = if (AppPrefs.isLinked()) {
            val user = AppPrefs.prefs.getString("linked_username", "").orEmpty()
            "Привязано: $user · ${formatLimit(AppPrefs.remainingGb)}"
        } else {
            "Устройство не привязано"
        }
    }

    /** Asks the backend whether this device is linked and stores the answer; a linked owner then hears of friends' new devices. */
    fun checkLinkStatus(): Job =
        lifecycleScope.launch(Dispatchers.IO) {
            LinkStatusCheck(this@MainActivity).run()
            if (AppPrefs.isLinked() && !AppPrefs.prefs.getBoolean("is_friend_device", false)) checkFriendPending(this@MainActivity)
        }

    /** Runs [block] off the main thread; null when it takes longer than 15 s. */
    suspend fun <T> runWithTimeout(tag: String, block: () -> T): T? = withContext(Dispatchers.IO) {
        var done = false
        withTimeoutOrNull(15_000L) { block().also { done = true } }.also { if (!done) DebugLogger.logWarn("$tag: no answer in 15 s") }
    }

    /** GETs [path] from the backend with the device id as token; the body of a 200, else null. */
    fun getFromBackend(path: String): String? =
        ApiClient(ApiRouteClient(this)).request(path, getHwid())?.takeIf { it.code == 200 }?.bodyText

    /** POSTs a JSON [body] to [path] with the device id as token. */
    fun postToBackend(path: String, body: ByteArray): ProtectedApiResponse? = postApi(this, path, body)

    // --- Account: link by Telegram, VK, Google or QR code, friend links and friends' devices. ---

    /** The link-method sheet's choice (LinkMethodAction: 0 Telegram, 1 VK, 2 Google, 3 QR code) runs its MainActionTask step in view. */
    private fun runLinkMethod(method: Int) {
        // the user chose it and looks at this window
        headless = false
        requireViewById<View>(android.R.id.content).visibility = View.VISIBLE
        MainActionTask(this, listOf(21, 23, 24, 22)[method]).run()
    }

    /** The VK or Google sign-in under way; one at a time. */
    class AuthState {
        var currentAttempt: Attempt? = null
        var inProgress = false
    }

    val authState = AuthState()
    var authTimeout: Runnable? = null
    var pendingAuth: Attempt? = null
    var credentialCancellationSignal: CancellationSignal? = null

    /** Starts a sign-in with [provider] ("vk" or "google"), ended as failed if no answer comes in 30 s; null while another runs. */
    fun startAuthAttempt(provider: String): Attempt? = synchronized(authState) {
        if (authState.inProgress) return null
        val attempt = Attempt(UUID.randomUUID().toString(), provider)
        authState.currentAttempt = attempt
        authState.inProgress = true
        pendingAuth = attempt
        authTimeout = Runnable { reportAuthFailure(attempt, AuthFailure(AuthFailureKind.SDK_ERROR), "timeout") }.also { handler.postDelayed(it, 30_000L) }
        logAuthEvent(attempt, "start", "ok")
        attempt
    }

    /** Ends [attempt] with [failure] on the main thread (AuthCallbackTask mode 0: the toast, the attempt cleared). */
    fun reportAuthFailure(attempt: Attempt, failure: AuthFailure, detail: String) =
        runOnUiThread(AuthCallbackTask(FinalizedResult(AuthStatus.valueOf(failure.kind.name)), this, attempt, attempt.provider, detail))

    fun logAuthEvent(attempt: Attempt, stage: String, outcome: String) = logAuthEvent(attempt, stage, outcome, attempt.provider, "-", 0)

    /** The sign-in's answer goes to the backend's finalize (AuthCallbackTask mode 1), which binds this device to the account. */
    fun finalizeAuth(attempt: Attempt, fields: Map<String, String>) {
        logAuthEvent(attempt, "finalize", "request")
        lifecycleScope.launch(Dispatchers.IO) { AuthCallbackTask(fields, getHwid(), attempt, applicationContext, this@MainActivity).run() }
    }

    /** The finalize's answer (on a background thread) is applied on the main thread. */
    fun finishAuth(attempt: Attempt, parsed: FinalizedResult, routeLabel: String) =
        runOnUiThread(AuthCallbackTask(parsed, this, attempt, attempt.provider, routeLabel))

    /** Google's answer: its ID token goes to the finalize. */
    fun onGoogleCredentialResult(attempt: Attempt, response: GetCredentialResponse) {
        val credential = response.credential
        if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            return reportAuthFailure(attempt, AuthFailure(AuthFailureKind.PARSE_ERROR), credential.type)
        }
        finalizeAuth(attempt, mapOf("id_token" to GoogleIdTokenCredential.createFrom(credential.data).idToken))
    }

    fun onGoogleCredentialError(attempt: Attempt, e: GetCredentialException) {
        val kind = when (e) {
            is GetCredentialCancellationException -> AuthFailureKind.CANCELLED
            is NoCredentialException -> AuthFailureKind.NO_CREDENTIAL
            is GetCredentialProviderConfigurationException, is GetCredentialUnsupportedException -> AuthFailureKind.PROVIDER_UNAVAILABLE
            else -> AuthFailureKind.SDK_ERROR
        }
        reportAuthFailure(attempt, AuthFailure(kind), e.type)
    }

    @Suppress("UNCHECKED_CAST")
    val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 2) as ActivityResultCallback<Boolean>)

    /** The scanner: the camera in a dialog; the pair code it reads (a TV's) links that device to this account. */
    fun openQrScanner() {
        val view = DecoratedBarcodeView(this)
        val dialog = AlertDialog.Builder(this).setTitle("Наведите камеру на QR-код").setView(view)
            .setNegativeButton("Отмена", DialogActionListener(0, view)).create()
        dialog.setOnShowListener(ScannerResumeListener(view))
        dialog.setOnDismissListener(PauseOnDismissListener(view))
        view.decodeSingle { result ->
            dialog.dismiss()
            lifecycleScope.launch(Dispatchers.IO) { linkDeviceByCode(result.text, this@MainActivity) }
        }
        dialog.show()
    }

    fun scanQrCode() = openQrScanner()

    /** A friend link given to this device (pref pending_friend_token) is activated once (FetchSubscription). */
    private fun activatePendingFriendLink(): Job? {
        val token = AppPrefs.prefs.getString("pending_friend_token", "").orEmpty().ifEmpty { return null }
        AppPrefs.setPendingFriendToken("")
        return lifecycleScope.launch(Dispatchers.IO) { fetchSubscription(this@MainActivity, token) }
    }

    /** Friends' devices whose alert the owner closed or set up (pref dismissed_friend_alerts). */
    @JvmField val dismissedAlerts: Lazy<MutableSet<Int>> = lazy {
        AppPrefs.prefs.getStringSet("dismissed_friend_alerts", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toMutableSet()
    }

    fun saveDismissedFriendAlerts() =
        AppPrefs.prefs.edit().putStringSet("dismissed_friend_alerts", dismissedAlerts.value.map { it.toString() }.toSet()).apply()

    private var friendPopup: AlertDialog? = null
    private val blockedFriends = mutableSetOf<Int>()

    /** A friend's device joined the account: the owner sets its limit (the setup dialog), blocks or unblocks it, or closes the alert. */
    fun showPendingFriendPopup(friendDeviceId: Int) {
        if (headless || friendDeviceId in dismissedAlerts.value || friendPopup?.isShowing == true) return
        val label = "Устройство $friendDeviceId"
        friendPopup = AlertDialog.Builder(this).setTitle("Новое устройство друга")
            .setMessage("$label подключилось по вашей ссылке.")
            .setPositiveButton("Настроить", TrafficLimitDialogListener(this, friendDeviceId, label, 0f))
            .setNeutralButton(if (friendDeviceId in blockedFriends) "Разблокировать" else "Заблокировать") { _, _ -> toggleFriendBlock(friendDeviceId) }
            .setNegativeButton("Закрыть", SelectionClickListener(this, friendDeviceId, 0))
            .show()
    }

    fun clearPendingFriendPopup() {
        friendPopup?.dismiss()
        friendPopup = null
    }

    /** Blocks the friend's device on the backend (BlockDeviceCoroutine), or unblocks it (UnblockDeviceCoroutine) when blocked before. */
    @Suppress("UNCHECKED_CAST")
    private fun toggleFriendBlock(friendDeviceId: Int) {
        val job = if (blockedFriends.add(friendDeviceId)) BlockDeviceCoroutine(this, DeviceInfo(friendDeviceId), null)
            else UnblockDeviceCoroutine(this, DeviceInfo(friendDeviceId), null).also { blockedFriends.remove(friendDeviceId) }
        lifecycleScope.launch(Dispatchers.IO, block = job as suspend CoroutineScope.() -> Unit)
    }

    // --- Updates (check, download, install): NEON_CHECK_UPDATE, INSTALL_UPDATE and the start-up check. ---

    /** The newer release the last check found; its APK is downloaded and checked against it. */
    var latestRelease: Manifest? = null

    /** Where the fallback download finds the APK: the release's apk_url without the file name. */
    var apkBaseUrl: String? = null

    /** The checked APK last offered. */
    @JvmField var downloadFile: File? = null

    /** The request code of the download last offered: 1 when the user asked, 0 for an automatic check. */
    @JvmField var updateRequestCode = 0

    /** True while an update download runs (reset by resetDownloadBusy). */
    @JvmField var updateDownloading = false

    /** Runs the update check (UpdateCheckRunner); [force] when the user asked for it. */
    fun checkForUpdates(force: Boolean) = launchUi(UpdateCheckRunner(this, force, null))

    fun validateUpdateApk(file: File): Boolean = UpdateChecker.validateApk(file, latestRelease)

    /** Moves a downloaded [tmp] to [target] when it is a valid APK; null (and [tmp] deleted) when not. */
    fun acceptDownloadedApk(tmp: File, target: File): File? {
        if (validateUpdateApk(tmp) && tmp.renameTo(target)) return target
        tmp.delete()
        return null
    }

    fun openApkConnection(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection

    /** A socket for the pinned origin; the app's own sockets bypass the VPN (MyVpnService leaves the app out). */
    fun createProtectedSocket(): Socket = Socket()

    fun createTlsSocket(raw: Socket): Socket =
        (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, "update-host.example", raw.port, true)

    /** The download ended (on the main thread): offers a valid [file] (AutoDownloadCoroutine). */
    fun onUpdateFileReady(file: File?, requestCode: Int, trigger: String, autoReadyDownload: Boolean) {
        downloadFile = null
        launchUi(AutoDownloadCoroutine(file, this, requestCode, trigger, autoReadyDownload, null))
        // not offered (none, or it failed the check): the check's work ends here
        if (downloadFile == null) closeActivity()
    }

    /**
     * Stages the checked [file] and offers it: the dialog when [foreground] and the surface is the
     * dialog (a forced update, or not snoozed; [mode] 1, the user's check, ignores the snooze), the
     * notification when the dialog can't show, nothing but the banner while snoozed.
     */
    fun presentUpdateReady(mode: Int, url: String, foreground: Boolean, file: File) {
        UpdateChecker.stage(latestRelease ?: return, file, url)
        val update = loadPendingUpdate(this) ?: return
        val surface = if (mode == 1) UpdateSurface.DIALOG else UpdateSurface.of(update)
        SurfaceUpdateJob(surface, update).run()
        if (surface == UpdateSurface.DIALOG && foreground && !isFinishing) {
            showUpdateDialog(update, file)
            return
        }
        if (surface == UpdateSurface.DIALOG) VpnServiceHelper.showUpdateReadyNotification(this, update.changelog, update.apkPath, update.forced)
        closeActivity()
    }

    /** "Install" starts the install (ExportDialogClickListener); "later" snoozes the version (DeferredAction 5). */
    private fun showUpdateDialog(update: PendingUpdate, file: File) {
        val dialog = Dialog(this)
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(TextView(this).apply { text = "Обновление ${update.version} готово" })
        if (update.changelog.isNotBlank()) content.addView(TextView(this).apply { text = update.changelog })
        content.addView(Button(this).apply { text = "Установить"; setOnClickListener(ExportDialogClickListener(dialog, this@MainActivity, file)) })
        if (!update.forced) {
            content.addView(Button(this).apply {
                text = "Позже"
                setOnClickListener {
                    DeferredAction(5, update, mutableStateOf(UpdateSurface.DIALOG)).invoke()
                    dialog.dismiss()
                    closeActivity()
                }
            })
        }
        dialog.setContentView(content)
        dialog.setCancelable(!update.forced)
        dialog.show()
        updateDialog = dialog
    }

    private var updateDialog: Dialog? = null

    /** Installs [file] through a PackageInstaller session off the main thread (BackgroundTask 0). */
    fun installApkFile(file: File) {
        Thread(BackgroundTask(this, AppPrefs.pendingUpdateVersion, file, 0), "update-install").start()
    }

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

        fun postDeviceLink(activity: MainActivity, path: String, body: ByteArray) = postApi(activity, path, body)

        fun showDeviceSetupResult(code: Int?, activity: MainActivity) = activity.launchUi(ShowDeviceSetupResult(code, activity, null))

        fun showErrorToast(activity: MainActivity, error: Exception) = activity.launchUi(ShowErrorToast(activity, error, null))

        /** The accepted config's hash. */
        fun configHash(): String = AppState.session?.current?.configSha256.orEmpty()

        /**
         * Starts the Hysteria2 client for [server] with its SOCKS5 port at 127.0.0.1:10830, then the TUN and hev on
         * that port (START_HEV socks_port, no Xray); throws when the client does not start.
         */
        suspend fun startHysteriaInline(activity: MainActivity, server: ServerInfo) {
            val config = JSONObject().put("server", "${server.ip ?: server.host}:${server.port}").put("auth", server.hyPassword.orEmpty())
                .put("tls", JSONObject().put("sni", server.sni).put("insecure", server.allowInsecure))
                .put("socks5", JSONObject().put("listen", "127.0.0.1:10830"))
            server.hyObfs?.let { config.put("obfs", JSONObject().put("type", it).put(it, JSONObject().put("password", server.hyObfsPassword.orEmpty()))) }
            val error = withContext(Dispatchers.IO) { Hysteria2Native.start(config.toString()) }
            check(error.isEmpty()) { "Hysteria ${server.name}: $error" }
            activity.startVpnService(Intent("com.soltanex.START_VPN").putExtra("vpn_mode", false))
            delay(500)
            activity.startVpnService(Intent("com.soltanex.START_HEV").putExtra("socks_port", 10830))
            delay(500)
        }

        fun startHealthProbing(activity: MainActivity) = activity.startHealthProbing()

        // The health probe's and the reconnect's parts.
        /** The tunnel is up: the service runs TUN, Xray and hev. */
        fun hasLiveTunnel(activity: MainActivity): Boolean = MyVpnService.isRunning

        /** The downlink judge: false when hev sent bytes since the last check but received none. */
        fun checkTunnelHealth(activity: MainActivity): Boolean {
            val stats = TProxyService.TProxyGetStats()
            val dead = stats[1] > activity.lastTxBytes && stats[3] == activity.lastRxBytes
            activity.lastTxBytes = stats[1]
            activity.lastRxBytes = stats[3]
            return !dead
        }

        /** One probe through the tunnel: answered ALIVE, SOCKS inbound down DEGRADED, otherwise DEAD (ProbeClassifier). */
        suspend fun probeState(): ProbeState = withContext(Dispatchers.IO) {
            val result = probeConnection()
            DebugLogger.logDebug("HealthProbe: probe ${result.describe()}")
            when (ProbeClassifier.classify(result)) {
                Verdict.HEALTHY -> ProbeState.ALIVE
                Verdict.LOCAL_PLANE_DOWN -> ProbeState.DEGRADED
                else -> ProbeState.DEAD
            }
        }

        /** Reconnects for [reason] (ReconnectCoroutine) unless a reconnect is running; reconnectInProgress marks it. */
        fun requestReconnect(activity: MainActivity, reason: String) {
            if (activity.reconnectInProgress) return
            activity.reconnectInProgress = true
            DebugLogger.logWarn("requestReconnect($reason)")
            activity.lifecycleScope.launch { activity.requestReconnect() }
        }

        fun requestReconnect2(activity: MainActivity, reason: String) = requestReconnect(activity, reason)

        fun blameServer(activity: MainActivity, uid: String?, category: String) = activity.markServerFailed(uid, category)

        /** The facts of [network] for the recovery loop; null when the system no longer knows it. */
        fun describeNetwork(cm: ConnectivityManager, network: Network, isActive: Boolean): PhysicalNetworkInfo? {
            val caps = cm.getNetworkCapabilities(network) ?: return null
            val transport = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkTransport.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkTransport.CELLULAR
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkTransport.ETHERNET
                else -> NetworkTransport.OTHER
            }
            return PhysicalNetworkInfo(
                network.networkHandle, network.toString(), transport, caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                isActive, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            )
        }
        fun logAuthEvent(attempt: Attempt, stage: String, outcome: String, provider: String, code: String, httpCode: Int) =
            DebugLogger.logInfo("AUTH attempt=${attempt.id} provider=$provider stage=$stage outcome=$outcome code=$code http=$httpCode")

        fun logAuthStage(activity: MainActivity, attempt: Attempt, stage: String, outcome: String, url: String, httpCode: Int) =
            logAuthEvent(attempt, stage, outcome, attempt.provider, url, httpCode)

        /** The accepted config's app-servers JSON. */
        fun appServersJson(): String = AppPrefs.allServersJson
    }
}

/** The update download ended: clears the busy flag (ResetDownloadBusyCoroutine) on the main thread. */
fun resetDownloadBusy(activity: MainActivity) = activity.launchUi(ResetDownloadBusyCoroutine(activity, null))
