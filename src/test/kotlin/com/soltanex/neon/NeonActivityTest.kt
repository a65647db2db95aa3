/*
 * Robolectric tests of NeonActivity's home, server sheet, settings, link card, notification
 * prompt, privacy splash and dead-server alert, driven through Screen taps and text reads. No
 * backend runs: api_base_url points at a closed loopback port, and the service's state is
 * simulated by setting MyVpnService.isRunning. Work the activity hands off is checked as started
 * intents, collected by sent(), which drains Robolectric's queue of started activities, so each
 * call returns only what was started since the previous one. open() keeps at most one activity
 * alive and asserts that a fresh start sends exactly one intent, the update check. Prefs and the
 * running flag are reset around each test.
 */
package com.soltanex.neon

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import app.ui3.DeadServerAlert
import app.ui3.HealthWatchdog
import app.vpn.AppPrefs
import app.vpn.StatusHooks
import com.soltanex.MyVpnService
import com.soltanex.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
class NeonActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPrefs.prefs
    /**
     * Every opened controller, so tearDown and open() can destroy them.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<NeonActivity>>()

    @Before fun setUp() {
        AppPrefs.ensureInitialized(app)
        // no backend here: the start-up config load finds a closed loopback port
        prefs.edit().clear().putBoolean("is_first_launch", false).putString("api_base_url", "http://127.0.0.1:9").commit()
        // A static flag that the home reads as the service's state; reset so a test that sets it
        // to true leaves no connected state behind.
        MyVpnService.isRunning = false
        // the user allowed notifications
        shadowOf(app as android.app.Application).grantPermissions(POST_NOTIFICATIONS)
        // Animations off, as on a test device: the splash's endless glow would keep the looper busy.
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After fun tearDown() {
        MyVpnService.isRunning = false
        // pause, stop, destroy: the lifecycle in reverse order of setup().
        opened.forEach { it.pause().stop().destroy() }
        Screen.idle()
    }

    private fun open(idleMs: Long = 1000): NeonActivity {
        // Destroys the earlier activity first, so a test that reopens has only one activity alive
        // at a time.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        return Robolectric.buildActivity(NeonActivity::class.java).setup().also { opened += it }.get().also {
            settle(idleMs)
            // Opened as from the launcher: after loading the config it has MainActivity check for an update.
            assertEquals("com.soltanex.NEON_CHECK_UPDATE", sent(it).single().action)
        }
    }

    private fun sent(activity: NeonActivity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /** Compose's delays run on real time here, the looper on its own clock: lets both pass. */
    private fun settle(ms: Long) {
        Thread.sleep(ms)
        Screen.idle(ms)
    }

    /** The system's VPN permission dialog opened by the connect; the user allows it. */
    private fun grantVpnPermission(activity: NeonActivity) {
        val asked = sent(activity).single()
        // The permission dialog's intent carries no action, unlike the com.soltanex intents the
        // activity sends itself.
        assertEquals(null, asked.action)
        // Answers that intent with RESULT_OK, as if the user had allowed the VPN.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, null)
        Screen.idle()
    }

    @Test fun homeShowsTheServiceStatusAndThePowerButtonConnectsAndDisconnects() {
        val activity = open()
        assertTrue(Screen.texts().toString(), "Отдыхаем" in Screen.texts())
        Screen.tap("Подключить")
        grantVpnPermission(activity)
        // Only after permission is granted does the connect intent go out.
        assertEquals(listOf("com.soltanex.NEON_CONNECT"), sent(activity).map { it.action })
        settle(1000)
        // isRunning is still false, so the home stays in its connecting state.
        assertTrue(Screen.texts().toString(), "Подключение..." in Screen.texts())
        Screen.shoot("neon-connecting")

        // Simulates the service coming up; the home picks it up after settling.
        MyVpnService.isRunning = true
        settle(1000)
        assertTrue(Screen.texts().toString(), "Защищено" in Screen.texts())
        Screen.shoot("neon-on")
        Screen.tap("Отключить")
        // The stop goes out as a service intent, not as an activity start.
        assertEquals(MyVpnService.ACTION_STOP_VPN, shadowOf(activity).nextStartedService.action)

        // Not linked: the card opens the sheet of link methods; a method brings up MainActivity with the bind pending.
        Screen.tap("Привязать устройство")
        assertTrue(Screen.texts().toString(), listOf("Через Telegram", "Через VK", "Через Google", "По QR-коду").all { it in Screen.texts() })
        Screen.shoot("neon-link")
        Screen.tap("Через Telegram")
        // The link method hands off to MainActivity, named by component rather than action.
        assertEquals(listOf("com.soltanex.MainActivity"), sent(activity).map { it.component?.className })
        assertEquals("telegram", prefs.getString("bind_pending_method", null))
    }

    @Test fun aPickedServerIsConfirmedBeforeConnecting() {
        // With auto-select off and a server picked, the connect asks for confirmation first.
        prefs.edit().putBoolean("auto_select_server", false).putString("selected_server_uid", "re-1")
            .putString("all_servers_json", """[{"uid":"re-1","name":"Реальность 1","host":"","port":443,"type":"vpn"}]""").commit()
        val activity = open()
        Screen.tap("Подключить")
        assertTrue(Screen.texts().toString(), "Подключиться к «Реальность 1»?" in Screen.texts())
        Screen.shoot("neon-confirm")
        // Nothing is started while the confirmation is open.
        assertTrue(sent(activity).isEmpty())
        // The dialog's button has the same label as the power button.
        Screen.tap("Подключить")
        grantVpnPermission(activity)
        assertEquals(listOf("com.soltanex.NEON_CONNECT"), sent(activity).map { it.action })
    }

    @Test fun theServerSheetPingsTheServersAndAPickAppliesTheSelection() {
        // A listening socket completes TCP connects even without accept(), so both pings to its
        // port succeed and get a time.
        ServerSocket(0).use { listener ->
            prefs.edit().putString("all_servers_json", """[
                {"uid":"hy-1","name":"Молния 1","host":"127.0.0.1","port":${listener.localPort},"type":"vpn"},
                {"uid":"x5-re-1","name":"Мобильный Reality 1","host":"127.0.0.1","port":${listener.localPort},"type":"x5"}]""").commit()
            val activity = open()
            Screen.tap("Сервер")
            settle(500)
            val texts = Screen.texts()
            assertTrue(texts.toString(), "Автовыбор" in texts && "Молния 1" in texts && "Мобильный Reality 1" in texts)
            // each server's ping keeps its time, however the pings finish
            assertEquals(texts.toString(), 2, texts.count { it.endsWith(" мс") })
            Screen.shoot("neon-servers")
            Screen.tap("Молния 1")
            // One pick sends exactly one intent, which also asks for a connect after applying.
            val pick = sent(activity).single()
            assertEquals("com.soltanex.NEON_APPLY_SELECTION", pick.action)
            assertEquals("hy-1", pick.getStringExtra("neon_selection_uid"))
            assertTrue(pick.getBooleanExtra("neon_connect_after", false))
            // The pick is saved in the prefs too, and it turns auto-select off.
            assertEquals("hy-1", AppPrefs.selectedServerUid)
            assertFalse(AppPrefs.isAutoSelectServer)
        }
    }

    @Test fun settingsSwitchesAndRoutingPersistAndTheAppPickerSavesTheApps() {
        // A fake installed app with a launcher activity, so the app picker has one entry to list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.browser"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; name = "Браузер" }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName("org.example.browser", "org.example.browser.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            android.content.ComponentName("org.example.browser", "org.example.browser.Main"),
            android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        open()
        Screen.tap("Настройки")
        Screen.shoot("neon-settings")
        Screen.tap("Проверять обновления")
        Screen.tap("Восстанавливать VPN после перезагрузки")
        // Both switches flip from their defaults: update checks on to off, restore after reboot
        // off to on.
        assertFalse(prefs.getBoolean("auto_update_check", true))
        assertTrue(prefs.getBoolean("vpn_auto_start_on_boot", false))
        Screen.tap("Только выбранные")
        // the service's mode that sends only the ticked apps through the VPN
        assertEquals("whitelist", prefs.getString("split_tunnel_mode", null))
        Screen.shoot("neon-settings-set")
        Screen.tap("Выбрать приложения")
        settle(500)
        Screen.shoot("neon-apps")
        // The picker's row is found here by its package name.
        Screen.tap("org.example.browser")
        assertEquals(setOf("org.example.browser"), prefs.getStringSet("split_tunnel_apps", null))
    }

    /** The link card follows the account prefs MainActivity writes: a link hides it, an unlink brings it back. */
    @Test fun theLinkCardFollowsTheAccount() {
        open()
        assertTrue(Screen.texts().toString(), "Привязать устройство" in Screen.texts())
        AppPrefs.setLinked(true)
        // The card follows the pref change without reopening the activity.
        settle(100)
        assertFalse(Screen.texts().toString(), "Привязать устройство" in Screen.texts())
        AppPrefs.setLinked(false)
        settle(100)
        assertTrue(Screen.texts().toString(), "Привязать устройство" in Screen.texts())
    }

    /** Without the permission the home asks for it once; a "no" is kept, and the next start doesn't ask again. */
    @Test fun notificationsAreAskedForOnce() {
        shadowOf(app as android.app.Application).denyPermissions(POST_NOTIFICATIONS)
        // Built directly, not with open(): the permission request also goes out, so open()'s
        // single-intent check would fail.
        val first = Robolectric.buildActivity(NeonActivity::class.java).setup().also { opened += it }.get()
        settle(1000)
        val asked = sent(first).single { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        shadowOf(first).receiveResult(asked, android.app.Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(POST_NOTIFICATIONS))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(-1)))
        Screen.idle()
        assertTrue(prefs.getBoolean("notif_permission_prompted", false))
        // open() asserts that only the update check went out, which proves the permission is not
        // asked for again.
        open()
    }

    @Test fun thePrivacySplashShowsOnlyOnTheFirstLaunch() {
        open() // the first composition loads many classes; the splash's 4.3 s must not pass in it
        prefs.edit().putBoolean("is_first_launch", true).commit()
        // No idling, so the splash is still up when the texts are read.
        open(idleMs = 0)
        val article = Screen.texts().firstOrNull { it.startsWith("Конституция РФ") }
        assertTrue(Screen.texts().toString(), article != null)
        Screen.shoot("neon-splash")
        // Tapping the article closes the splash and clears is_first_launch.
        Screen.tap(article!!)
        assertFalse(prefs.getBoolean("is_first_launch", true))
        assertFalse(Screen.texts().any { it.startsWith("Конституция РФ") })
        // The flag is now false, so a restart shows no splash.
        open()
        assertFalse(Screen.texts().any { it.startsWith("Конституция РФ") })
    }

    @Test fun theDeadServerAlertShowsWhileRaisedAndItsDismissalIsKeptByKey() {
        open()
        MyVpnService.isRunning = true
        val generation = StatusHooks.currentGeneration().generation
        val alert = DeadServerAlert("hy-1", "Молния 1", generation, 0)
        // Raised for the current generation, so the alert shows while the service runs.
        HealthWatchdog.raise(alert, "tls", 0)
        settle(1000)
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.startsWith("«Молния 1» подключён") })
        Screen.shoot("neon-dead-server")
        Screen.tap("Закрыть")
        assertFalse(Screen.texts().any { it.startsWith("«Молния 1»") })
        // The dismissal is kept under the server's uid.
        assertEquals(setOf("hy-1"), prefs.getStringSet("dismissed_dead_server_alerts", null))
        HealthWatchdog.raise(alert, "tls", 0)
        // Raising the dismissed key again leaves the alert state empty.
        assertEquals(null, HealthWatchdog.alertState.value)

        // The bunker's key is not stored: its alert stays down until the generation changes.
        val bunker = DeadServerAlert("bunker", "Бункер", generation, 0)
        HealthWatchdog.raise(bunker, "tls", 0)
        Screen.idle()
        Screen.tap("Закрыть")
        assertEquals(setOf("hy-1"), prefs.getStringSet("dismissed_dead_server_alerts", null))
        HealthWatchdog.raise(bunker, "tls", 0)
        assertEquals(null, HealthWatchdog.alertState.value)
        HealthWatchdog.onGenerationChanged(generation, "reconnect")
        HealthWatchdog.raise(bunker, "tls", 0)
        // After the generation change, the same bunker alert shows again.
        assertEquals(bunker, HealthWatchdog.alertState.value)
        // Clears the watchdog's state, which outlives this test.
        HealthWatchdog.clearFromUi()
    }
}
