/*
 * Runs the VPN's Compose home screen and turns its taps into intents for MainActivity and
 * MyVpnService. onCreate prepares AppPrefs and ServerApi before composing Home, starts the update
 * check only on a fresh start, and syncs the ref hint on every create. Inside Home, a
 * VpnStatusMonitor refreshed by StatusLoopRunner feeds the power button, the status text, the
 * speed cards and the server row. A set of remembered Boolean states decides which sheet or dialog
 * is composed, and the tab bar is worked out from the same flags. connect first checks the VPN
 * permission; if the system asks for it, the connect waits in pendingConnect until the permission
 * activity returns.
 */
package com.soltanex.neon

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.lifecycle.lifecycleScope
import app.ui3.UpdateCheckLauncher
import kotlinx.coroutines.launch
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.connect.ConnectAction
import app.theme.AppShapes
import app.theme.Palette
import app.theme.Theme
import app.tasks.UpdateCallback
import app.ui3.ConnectionState
import app.ui3.AlertScreens
import app.ui3.BottomSheetContent
import app.ui3.ChannelPickerContent
import app.ui3.CancelButton
import app.ui3.CloseButton
import app.ui3.ConnectButton
import app.ui3.ConnectionMessage
import app.ui3.DeadServerAlert
import app.ui3.DeadServerAlertActions
import app.ui3.DeviceLinkContent
import app.ui3.EnableAutoSelect
import app.ui3.PingServersCoroutine
import app.ui3.FlagResetter
import app.ui3.GlassCardContent
import app.ui3.HealthWatchdog
import app.ui3.InboxLoader
import app.ui3.InboxRepository
import app.ui3.LoadMarqueeState
import app.ui3.Marquee
import app.ui3.PendingUpdate
import app.ui3.PickApp
import app.ui3.PrefsListenerEffect
import app.ui3.NotificationPermissionRequest
import app.ui3.PrivacyDialog
import app.ui3.PulseAnimation
import app.ui3.AppListLoader
import app.ui3.ServerApi
import app.ui3.ServerSelectionSheet
import app.ui3.SettingsAction
import app.ui3.SplitTunnelSheet
import app.ui3.StatusLoopRunner
import app.ui3.HomeTab
import app.ui3.HomeTabBar
import app.ui3.UpdateBannerContent
import app.ui3.VpnDisconnectAction
import app.ui3.VpnStatusMonitor
import app.ui3.ackRetryLoop
import app.ui3.refreshPendingUpdate
import app.vpn.DispatchFunction
import app.vpn.AppPrefs
import app.vpn.IndicatorFrameFunction
import app.vpn.ServerRowCallback
import app.vpn.selectionHandler
import app.vpn.ui.VpnScreens
import androidx.compose.ui.window.Dialog
import app.ui3.LogCollector
import app.ui3.MenuActionHandler
import app.ui3.SendLogsScreen
import app.ui3.SupportScreen
import app.ui3.SupportSheet
import app.ui3.TariffsSheet
import app.vpn.RefHintSync
import kotlinx.coroutines.Dispatchers
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Hosts the Compose UI: the home screen with its sheets and dialogs. It never calls MainActivity;
 * it sends it NEON_* intents.
 */
class NeonActivity : ComponentActivity() {

    /** The state a connect waits on while the VPN permission dialog is open. */
    class PendingConnect(val requestedAt: MutableState<Long>)

    /** Set while the VPN permission dialog is open; ConnectAction(3) sends NEON_CONNECT when it closes. */
    var pendingConnect: PendingConnect? = null

    /**
     * registerForActivityResult has to run before the activity reaches STARTED, so it sits in a
     * property initializer; the callback is cast to the type the contract delivers.
     */
    @Suppress("UNCHECKED_CAST")
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ConnectAction(3, this) as ActivityResultCallback<ActivityResult>,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContent, because Home reads AppPrefs during its first composition
        // (is_first_launch, isLinked, splitTunnelApps).
        AppPrefs.ensureInitialized(this)
        // The application context is stored rather than the activity, so holding it does not keep
        // a destroyed activity alive.
        ServerApi.appContext = applicationContext
        setContent { Theme.AppTheme(true) { Home() } }
        // Opened from the launcher: load the config, then have MainActivity check for an update.
        if (savedInstanceState == null) {
            // A null savedInstanceState means a new activity rather than a recreation after a
            // configuration change, so the check does not run again on rotation. Any intent action
            // other than ACTION_MAIN is passed through; ACTION_MAIN or a missing intent or action
            // gives null.
            lifecycleScope.launch { UpdateCheckLauncher(intent?.action?.takeIf { it != Intent.ACTION_MAIN }, this@NeonActivity).launch() }
        }
        // Unlike the update check, this runs on every onCreate, recreations included, on the IO
        // dispatcher so it stays off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { RefHintSync.syncRefHint(this@NeonActivity, "neon_start") }
    }

    /** Asks for the VPN permission first when the system needs it, then has MainActivity connect. */
    fun connect(monitor: VpnStatusMonitor) {
        // prepare returns null once the user has granted this app the VPN, and an Intent for the
        // system dialog otherwise.
        val permission = VpnService.prepare(this)
        if (permission != null) {
            // Stores the monitor's MutableState itself, not its current value, so a later write
            // through pendingConnect updates the same state the UI reads.
            pendingConnect = PendingConnect(monitor.connectAttemptMillis)
            vpnPermission.launch(permission)
            // MainActivity is not started here; the connect goes on only after the permission
            // result arrives.
            return
        }
        // The attempt time in epoch milliseconds is stamped before MainActivity starts, so the
        // monitor sees the new attempt even if the connect fails at once.
        monitor.connectAttemptMillis.value = System.currentTimeMillis()
        // FLAG_ACTIVITY_NO_ANIMATION hides the window transition when MainActivity comes to the
        // front to handle NEON_CONNECT.
        startActivity(Intent(this, MainActivity::class.java).setAction("com.soltanex.NEON_CONNECT")
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
    }

    /**
     * The user no longer wants the VPN on: the wish goes (and with it a connection MainActivity holds), and the service
     * stops as the tile and the notification's "Отключить" do: its STOP_VPN.
     */
    fun disconnect() {
        // The wish is cleared before the stop is sent, so anything reacting to the service going
        // down already sees that the user wants it off.
        AppPrefs.setVpnUserWantsOn(false)
        // A plain startService is enough here, because the activity is in the foreground while the
        // user taps.
        startService(Intent(this, MyVpnService::class.java).setAction(MyVpnService.ACTION_STOP_VPN))
    }

    /**
     * State in Home is held with remember, not rememberSaveable, so every sheet and dialog flag
     * goes back to its default when the activity is recreated.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Home() {
        val ctx = LocalContext.current
        // Built once per composition; StatusLoopRunner then keeps it updated inside a
        // LaunchedEffect that is cancelled when Home leaves composition.
        val monitor = remember { VpnStatusMonitor(null) }
        LaunchedEffect(Unit) { StatusLoopRunner(monitor).run() }

        val showSettings = remember { mutableStateOf(false) }
        val showServers = remember { mutableStateOf(false) }
        val showAppPicker = remember { mutableStateOf(false) }
        val showUnlinkConfirm = remember { mutableStateOf(false) }
        val showLinkSheet = remember { mutableStateOf(false) }
        val pendingConfirm = remember { mutableStateOf(false) }
        // Read from prefs only once; the privacy dialog at the end stays open while this is true.
        val firstLaunch = remember { mutableStateOf(AppPrefs.prefs.getBoolean("is_first_launch", true)) }
        val showInbox = remember { mutableStateOf(false) }
        // The inbox: the cached messages, then the server's (the queued acks go first), again every 60 s.
        LaunchedEffect(Unit) {
            InboxLoader(this)
            withContext(Dispatchers.IO) { InboxRepository.refreshInbox(ctx) }
            ackRetryLoop(monitor.status, ctx)
        }
        val marquee = remember { mutableStateOf<Marquee?>(null) }
        // Stays null until a banner is loaded; a null value hides the marquee row.
        LaunchedEffect(Unit) { LoadMarqueeState(monitor.status, ctx, marquee) }
        // The staged update, read again whenever MainActivity writes the pending_update_* prefs.
        val updateChanges = remember { mutableStateOf(0) }
        // Each pref change seen by the listener bumps the counter, and the effects keyed on it run
        // again.
        DisposableEffect(Unit, effect = PrefsListenerEffect(ctx, updateChanges, 1))
        // The account (the link card), read again whenever MainActivity writes its prefs: a link, a friend link, an unlink.
        val accountChanges = remember { mutableStateOf(0) }
        DisposableEffect(Unit, effect = PrefsListenerEffect(ctx, accountChanges, 0))
        val pendingUpdate = remember { mutableStateOf<PendingUpdate?>(null) }
        // Keyed on the counter's value, so each bump cancels any refresh still running and starts
        // a new one.
        LaunchedEffect(updateChanges.value) { refreshPendingUpdate(monitor.status, ctx, pendingUpdate) }
        // Notifications: asked for once (NotificationPermissionRequest); the answer is kept (DispatchFunction 21).
        val notifGranted = remember { mutableStateOf(false) }
        val notifAsked = remember { mutableStateOf(false) }
        // Both a grant and a refusal mark the prompt as asked, and the result is handed on as a
        // Boolean.
        val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            notifGranted.value = it
            notifAsked.value = true
            DispatchFunction(21)(it)
        }
        LaunchedEffect(Unit) {
            // Before API 33 (TIRAMISU) posting notifications needs no runtime permission, so on
            // API 31, for example, granted is true without any check.
            val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED
            NotificationPermissionRequest(null, granted, ctx, notifLauncher, notifGranted, notifAsked)(this)
        }
        // Tariffs, support and logs: the tab's sheet, the help card's sheet, the about sheet, the send-logs dialog.
        val showTariffs = remember { mutableStateOf(false) }
        val showSupport = remember { mutableStateOf(false) }
        val showAbout = remember { mutableStateOf(false) }
        val showSendLogs = remember { mutableStateOf(false) }
        // Keyed on the sending flag: it only opens the dialog when the flag turns true, and
        // closing it is left to the dialog's own dismiss.
        LaunchedEffect(LogCollector.sendingState.value) { if (LogCollector.sendingState.value) showSendLogs.value = true }

        // Reading the value here subscribes Home to recomposition whenever the monitor's state
        // changes.
        val state = monitor.connectionState.value
        Column(Modifier.fillMaxSize().drawBehind { SettingsAction(2)(this) }) {
            // The row is shown only while a marquee is loaded, and its colours are parsed from the
            // marquee's strings on every composition.
            marquee.value?.let { m ->
                Text(m.text, Modifier.fillMaxWidth().background(Color(android.graphics.Color.parseColor(m.bgColor)))
                    .padding(vertical = 6.dp).basicMarquee(), color = Color(android.graphics.Color.parseColor(m.textColor)),
                    fontSize = m.fontSize.sp, maxLines = 1)
            }
            // The banner is shown while a staged update exists; a tap hands the update on with the
            // origin "banner".
            pendingUpdate.value?.let { u -> UpdateBannerContent(u.version) { UpdateCallback(4, u, ctx)("banner") } }
            // weight(1f) gives the scrolling column all the height left between the top rows and
            // the tab bar, which keeps the bar at the bottom.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.fillMaxWidth().height(48.dp)) {
                    // The envelope opens the inbox; it glows while unread messages wait.
                    Box(
                        Modifier.align(Alignment.CenterEnd).size(40.dp).clickable { showInbox.value = true }
                            .semantics { contentDescription = "Сообщения" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Canvas(Modifier.size(18.dp)) { DispatchFunction(22)(this) }
                        // The count covers only messages whose state is exactly "new".
                        AlertScreens.drawBlinkingBadge(InboxRepository.messages.value.count { it.state == "new" })
                    }
                }
                Text("VPNR", color = Palette.textPrimary, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(24.dp))
                PowerButton(monitor, state, pendingConfirm)
                Spacer(Modifier.height(24.dp))
                // Exhaustive over the three ConnectionState values, so a new state would fail to
                // compile here until it gets a label.
                val (status, statusColor) = when (state) {
                    ConnectionState.On -> "Защищено" to Palette.success
                    ConnectionState.Connecting -> "Подключение..." to Palette.warning
                    ConnectionState.Off -> "Отдыхаем" to Palette.textSecondary
                }
                Text(status, color = statusColor, style = MaterialTheme.typography.headlineSmall)
                Text(monitor.sessionDuration.value, color = Palette.textSecondary, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        with(GlassCardContent(monitor.downloadSpeed.value, Palette.accent, "↓")) { invoke() }
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        with(GlassCardContent(monitor.uploadSpeed.value, Palette.accentSecondary, "↑")) { invoke() }
                    }
                }
                // The traffic line takes no space while the monitor holds an empty string.
                if (monitor.sessionTraffic.value.isNotEmpty()) {
                    Text(monitor.sessionTraffic.value, color = Palette.textMuted, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    Modifier.fillMaxWidth().clip(AppShapes.rm).background(Palette.card)
                        .border(1.dp, Palette.cardBorder, AppShapes.rm).clickable { showServers.value = true }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Сервер", color = Palette.textSecondary, modifier = Modifier.weight(1f))
                    Text(monitor.serverName.value, color = Palette.textPrimary, style = MaterialTheme.typography.titleMedium)
                }
                // isLinked is a plain pref read that Compose cannot observe; reading the counter
                // here makes this scope recompose when the account prefs change, so the link card
                // is checked again.
                accountChanges.value
                if (!AppPrefs.isLinked()) {
                    Spacer(Modifier.height(12.dp))
                    Column(
                        Modifier.fillMaxWidth().clip(AppShapes.rm).background(Palette.card)
                            .border(1.dp, Palette.cardBorder, AppShapes.rm).padding(16.dp)
                    ) { DeviceLinkContent(0, showLinkSheet) }
                }
                Spacer(Modifier.height(12.dp))
                // Unlike the link card, the support card is always shown.
                Column(
                    Modifier.fillMaxWidth().clip(AppShapes.rm).background(Palette.card)
                        .border(1.dp, Palette.cardBorder, AppShapes.rm).padding(16.dp)
                ) { DeviceLinkContent(1, showSupport) }
                Spacer(Modifier.height(16.dp))
            }
            // Order decides when several flags are true: showServers wins over showTariffs, which
            // wins over settings. For example, servers and tariffs both set gives SERVER. The app
            // picker counts as SETTINGS.
            val tab = when {
                showServers.value -> HomeTab.SERVER
                showTariffs.value -> HomeTab.TARIFFS
                showSettings.value || showAppPicker.value -> HomeTab.SETTINGS
                else -> HomeTab.HOME
            }
            // A pick sets all three flags at once, so at most one of these sheets stays open;
            // picking HOME clears all three. showAppPicker is not touched here.
            HomeTabBar(tab) {
                showServers.value = it == HomeTab.SERVER
                showSettings.value = it == HomeTab.SETTINGS
                showTariffs.value = it == HomeTab.TARIFFS
            }
        }

        // pendingConfirm is raised by the power button for a picked server; the dialog lowers it
        // on every path out.
        if (pendingConfirm.value) ConfirmConnect(monitor, state, pendingConfirm)
        if (showUnlinkConfirm.value) {
            // The confirm callback is remembered, so the same instance survives recompositions
            // while the dialog is open.
            AlertDialog(
                onDismissRequest = { showUnlinkConfirm.value = false },
                confirmButton = {
                    TextButton(remember { ServerRowCallback(ctx, { showSettings.value = false }, showUnlinkConfirm, 3) as () -> Unit }) {
                        Text("Отвязать", color = Palette.danger)
                    }
                },
                dismissButton = { TextButton({ showUnlinkConfirm.value = false }) { Text("Отмена", color = Palette.textMuted) } },
                title = { Text("Отвязать устройство?", color = Palette.textPrimary) },
                text = {
                    Text("Устройство будет отвязано от аккаунта. Вам нужно будет заново подключить его через QR-код.", color = Palette.textSecondary)
                },
                containerColor = Palette.surface,
            )
        }
        // Composed every time; it draws nothing unless HealthWatchdog holds a DeadServerAlert.
        DeadServerDialog(state)
        if (showInbox.value) AlertScreens.drawAlertDialog { showInbox.value = false }
        AlertScreens.drawTopAlert()

        // Each sheet's dismiss lambda clears its own flag, which removes the sheet from
        // composition; rememberModalBottomSheetState(true) skips the half-open state.
        if (showSettings.value) {
            ModalBottomSheet({ showSettings.value = false }, sheetState = rememberModalBottomSheetState(true), containerColor = Palette.sheetBackground, shape = AppShapes.sheet) {
                with(BottomSheetContent(1, showAppPicker, showUnlinkConfirm)) { invoke() }
            }
        }
        if (showLinkSheet.value) {
            ModalBottomSheet({ showLinkSheet.value = false }, sheetState = rememberModalBottomSheetState(true), containerColor = Palette.sheetBackground, shape = AppShapes.sheet) {
                with(BottomSheetContent(0, ctx, remember { { showLinkSheet.value = false } })) { invoke() }
            }
        }
        if (showAppPicker.value) {
            // Writing this during composition closes the settings sheet as the picker opens, while
            // the tab bar stays on SETTINGS because showAppPicker is still true.
            showSettings.value = false
            val apps = remember { mutableStateOf<List<PickApp>>(emptyList()) }
            val loading = remember { mutableStateOf(true) }
            val query = remember { mutableStateOf("") }
            // The remembered values live inside this if block, so each opening of the picker
            // starts again from the saved apps and an empty query.
            val selected = remember { mutableStateOf(AppPrefs.splitTunnelApps) }
            LaunchedEffect(Unit) { AppListLoader(ctx, apps, loading).load() }
            // Case-insensitive match on the label or the package name, and a blank query shows
            // every app; "map", for example, matches the package com.example.maps.
            val shown = apps.value.filter { query.value.isBlank() || it.label.contains(query.value, true) || it.pkg.contains(query.value, true) }
            ModalBottomSheet({ showAppPicker.value = false }, sheetState = rememberModalBottomSheetState(true), containerColor = Palette.sheetBackground, shape = AppShapes.sheet) {
                // The mode string decides the first argument: only "whitelist" gives true, and any
                // other value gives false.
                SplitTunnelSheet(AppPrefs.splitTunnelMode == "whitelist", shown, query, loading, selected)()
            }
        }
        if (showServers.value) {
            // Loaded once each time the sheet opens, and the ping effect is keyed on this list.
            val servers = remember { VpnScreens.loadServerList() }
            val pings = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
            val bunker = remember { mutableStateOf(false) }
            val selecting = remember { mutableStateOf(true) }
            val selections = remember { mutableStateOf(0) }
            @Suppress("UNCHECKED_CAST")
            LaunchedEffect(servers) { (PingServersCoroutine(servers, pings, null) as suspend CoroutineScope.() -> Unit)(this) }
            val pick = remember { selectionHandler(monitor, ctx, selecting, selections) }
            // The sheet is closed before acting; a null uid goes to SheetButtonAction, and any
            // other uid is cast to String and handed to pick.
            val onSelect: (Any?, Any?, Any?) -> Unit = { uid, _, _ ->
                showServers.value = false
                if (uid == null) app.ui3.SheetButtonAction(monitor, ctx, selecting, selections).invoke() else pick(uid as String)
            }
            ModalBottomSheet({ showServers.value = false }, sheetState = rememberModalBottomSheetState(true), containerColor = Palette.sheetBackground, shape = AppShapes.sheet) {
                // The bunker row opens the Bunker's platform picker in the same sheet.
                if (bunker.value) ChannelPickerContent(ctx, remember { { showServers.value = false } }, remember { mutableStateOf(AppPrefs.bunkerPlatform) })(this)
                else with(ServerSelectionSheet(servers, AppPrefs.isAutoSelectServer, onSelect, AppPrefs.selectedServerUid, pings, bunker)) { invoke() }
            }
        }
        if (showTariffs.value) {
            ModalBottomSheet({ showTariffs.value = false }, sheetState = rememberModalBottomSheetState(true), containerColor = Palette.sheetBackground, shape = AppShapes.sheet) {
                TariffsSheet(ctx)
            }
        }
        if (showSupport.value) {
            ModalBottomSheet({ showSupport.value = false }, sheetState = rememberModalBottomSheetState(true), containerColor = Palette.sheetBackground, shape = AppShapes.sheet) {
                SupportSheet(ctx, remember { { showSupport.value = false } }, showAbout)
            }
        }
        if (showAbout.value) {
            ModalBottomSheet({ showAbout.value = false }, sheetState = rememberModalBottomSheetState(true), containerColor = Palette.sheetBackground, shape = AppShapes.sheet) {
                with(SupportScreen(ctx, 0)) { invoke() }
            }
        }
        if (showSendLogs.value) {
            // The handler is remembered, so recompositions of the dialog reuse one instance.
            Dialog({ showSendLogs.value = false }) { SendLogsScreen(1, { showSendLogs.value = false }, remember { MenuActionHandler(ctx, 10) }) }
        }
        if (firstLaunch.value) {
            // The resetter is remembered once and cast to a plain callback for PrivacyDialog.
            PrivacyDialog(true, remember { FlagResetter(firstLaunch, 1) as () -> Unit })
        }
    }

    /** The power button: connects when off (after a confirm for a picked server), disconnects otherwise. */
    @Composable
    private fun PowerButton(monitor: VpnStatusMonitor, state: ConnectionState, pendingConfirm: MutableState<Boolean>) {
        // The ring's scale starts at 1f; PulseAnimation drives it while animating is true.
        val pulse = remember { Animatable(1f) }
        val animating = remember { mutableStateOf(false) }
        val trigger = remember { mutableStateOf(0) }
        // Setting trigger back to 0 after the pulse means the next tap's 1 is again a change of
        // key, so each tap runs the effect once more.
        LaunchedEffect(trigger.value) {
            PulseAnimation(trigger.value, pulse, animating)(this)
            if (trigger.value > 0) trigger.value = 0
        }
        val color = when (state) {
            ConnectionState.On -> Palette.success
            ConnectionState.Connecting -> Palette.warning
            ConnectionState.Off -> Palette.textMuted
        }
        // In auto-select mode the button connects at once; a picked server is confirmed first.
        val onClick = VpnDisconnectAction(state, AppPrefs.isAutoSelectServer, { m: VpnStatusMonitor -> connect(m) }, monitor,
            { disconnect() }, pendingConfirm)
        Box(Modifier.size(208.dp), contentAlignment = Alignment.Center) {
            // A tap sends a ring out from the button.
            if (animating.value) {
                Canvas(Modifier.fillMaxSize().scale(pulse.value)) {
                    // The ring fades as it grows: pulse 1.0 gives alpha 0.3, and pulse 1.4 gives
                    // 0.02.
                    drawCircle(color.copy(alpha = 1f - pulse.value * 0.7f), style = Stroke(width = 4.dp.toPx()))
                }
            }
            Box(
                Modifier.size(168.dp).clip(CircleShape)
                    .background(Palette.surface).border(3.dp, color, CircleShape)
                    .clickable { trigger.value = 1; onClick.invoke() }
                    .semantics { contentDescription = if (state == ConnectionState.Off) "Подключить" else "Отключить" },
                contentAlignment = Alignment.Center,
            ) {
                // The colour is passed as its packed 64-bit value converted to Long.
                Canvas(Modifier.size(72.dp)) { IndicatorFrameFunction(2, color.value.toLong())(this) }
            }
        }
    }

    @Composable
    private fun ConfirmConnect(monitor: VpnStatusMonitor, state: ConnectionState, pendingConfirm: MutableState<Boolean>) {
        // Confirming closes the dialog before connect runs; the title depends on whether a
        // connection is already On.
        AlertDialog(
            onDismissRequest = { pendingConfirm.value = false },
            confirmButton = {
                TextButton({ pendingConfirm.value = false; connect(monitor) }, content = ConnectButton)
            },
            dismissButton = { TextButton({ pendingConfirm.value = false }, content = CancelButton) },
            title = { Text(if (state == ConnectionState.On) "Сменить сервер?" else "Подключиться?", color = Palette.textPrimary) },
            text = { ConnectionMessage(0, monitor.serverName.value)() },
            containerColor = Palette.surface,
        )
    }

    /** The alert for a server that looks blocked: kind 1 while connected, 2 while it fails to connect. */
    @Composable
    private fun DeadServerDialog(state: ConnectionState) {
        // Nothing is composed unless the watchdog holds a DeadServerAlert; the empty
        // onDismissRequest means back and outside taps leave the dialog open, so only its action
        // buttons close it.
        val alert = HealthWatchdog.alertState.value as? DeadServerAlert ?: return
        val ctx = LocalContext.current
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                DeadServerAlertActions(ctx, alert, { c: Context -> app.ui3.MenuActionHandler(c, 1)() },
                    { a: DeadServerAlert -> app.tasks.LazyAction(3, a)() }, EnableAutoSelect, CloseButton)
            },
            title = { Text("Сервер не отвечает", color = Palette.textPrimary) },
            text = { ConnectionMessage(if (state == ConnectionState.On) 1 else 2, alert.name ?: alert.key)() },
            containerColor = Palette.surface,
        )
    }
}
