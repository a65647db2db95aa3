package com.soltanex

import android.content.Context
import android.content.Intent
import app.ui3.LogCollector
import app.ui3.ServerApi
import app.vpn.AppPrefs
import app.vpn.AppState
import backend.BackendStandIn
import com.soltanex.neon.NeonActivity
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The support, logs, invite and tariff screens of the Compose home, run against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class SupportScreensTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn.start()
    private lateinit var neon: NeonActivity
    /**
     * Every controller built here is kept so tearDown can pause, stop and destroy it.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()
    private val device get() = AppState.deviceUuid(app)

    @Before fun setUp() {
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        AppPrefs.ensureInitialized(app)
        // the user allowed notifications
        org.robolectric.Shadows.shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        AppPrefs.prefs.edit().clear().putBoolean("is_first_launch", false).putString("api_base_url", backend.baseUrl).commit()
        // Animator scale 0, so endless animations do not keep the looper busy.
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        neon = Robolectric.buildActivity(NeonActivity::class.java).setup().also { opened += it }.get()
        // Opened as from the launcher: after loading the config it has MainActivity check for an update.
        Screen.waitFor("start") { started().any { it.action == "com.soltanex.NEON_CHECK_UPDATE" } }
        settle()
    }

    @After fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        Screen.idle()
        backend.stop()
    }

    /** Compose's delays run on real time, the looper on its own clock: lets both pass. */
    private fun settle(ms: Long = 500) {
        // Sleeps first, so real-time Compose delays have fired before the looper clock is moved on
        // by the same amount.
        Thread.sleep(ms)
        Screen.idle(ms)
    }

    /**
     * Pops the activity's started-activity queue until it is empty. Each call returns only what
     * was started since the previous call, which is what single() and isEmpty() in the tests
     * count.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(neon).nextStartedActivity }.toList()

    /** MainActivity runs the screen's command, as the system starts it for the intent. */
    private fun runInMainActivity(intent: Intent) {
        opened += Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Blocks until LogCollector stops sending, then settles so the home can show the result.
        Screen.waitFor(intent.action!!) { !LogCollector.sendingState.value }
        settle(300)
    }

    /**
     * Turns the stored send history into its JSON objects in stored order; the tests expect
     * exactly one entry per send.
     */
    private fun history() = JSONArray(AppPrefs.logSendHistory).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun sendingLogsShowsTheRoutesAndTheHistory() {
        Screen.tap("Написать в поддержку")
        settle()
        Screen.tap("Отправить сейчас")
        // single() fails if the tap started nothing or more than one activity.
        val send = started().single()
        assertEquals("com.soltanex.NEON_SEND_LOGS", send.action)
        assertTrue(Screen.texts().toString(), "Отправка логов" in Screen.texts())
        runInMainActivity(send)
        val texts = Screen.texts()
        assertTrue(texts.toString(), "Логи отправлены" in texts && "✅   СЕЛ · Селектел" in texts)
        Screen.tap("Готово")
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.startsWith("✅") && it.endsWith("СЕЛ") })
        assertEquals("logs", history().single().getString("type"))
    }

    @Test fun aTicketNeedsAMessageAndReachesTheBackend() {
        Screen.tap("Написать в поддержку")
        settle()
        Screen.tap("Отправить")
        // An empty message only raises a toast, and the queue stays empty.
        assertEquals("Опишите проблему", ShadowToast.getTextOfLatestToast())
        assertTrue(started().isEmpty())

        Screen.type("Не подключается")
        Screen.tap("Отправить")
        val ticket = started().single()
        assertEquals("com.soltanex.NEON_SUPPORT", ticket.action)
        // The typed text travels to MainActivity as the msg extra.
        assertEquals("Не подключается", ticket.getStringExtra("msg"))
        runInMainActivity(ticket)
        assertFalse(LogCollector.failedState.value)
        val entry = history().single()
        assertEquals("ticket", entry.getString("type"))
        assertTrue(entry.getBoolean("ok"))
    }

    @Test fun theInviteLinkIsCreatedSharedAndShownAsAQrCode() {
        backend.linkDevice(device, "alice")
        Screen.tap("Тарифы")
        settle()
        Screen.tap("🔗  Создать ссылку-приглашение")
        val url = "${backend.baseUrl}/r/${backend.refCodeOf(device)}"
        // The link is created over the network, so the test waits until the home has stored it in
        // prefs.
        Screen.waitFor("invite link") { AppPrefs.prefs.getString("invite_page_url", "") == url }
        settle()
        assertTrue(Screen.texts().toString(), "Приглашено: 0 · подключились: 0 · бонус +0 ГБ, +0 дн." in Screen.texts())
        Screen.tap("QR-код")
        settle()
        assertTrue(Screen.texts().toString(), "QR-приглашение" in Screen.texts())
        Screen.shoot("invite-qr")
        Screen.tap("Поделиться")
        // The share goes through the application's queue, not neon's; the started intent wraps
        // another in EXTRA_INTENT, which carries the link as EXTRA_TEXT.
        val share = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(url, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun payingOpensTheConfirmationPageOnlyForALinkedDeviceAndTheAccountStaysUnpaid() {
        Screen.tap("Тарифы")
        settle()
        assertTrue(Screen.texts().toString(), "Месяц" in Screen.texts() && "3 месяца" in Screen.texts())
        Screen.tap("3 месяца")
        Screen.tap("Оплатить")
        // The device is not linked yet, so paying shows only this toast.
        assertEquals("Сначала привяжите устройство", ShadowToast.getTextOfLatestToast())

        backend.linkDevice(device, "alice")
        // ServerApi gets the context and refreshes directly, so the link is loaded before the
        // second tap; a true result is asserted as the precondition.
        ServerApi.appContext = app
        assertTrue(ServerApi.refreshLink(device))
        Screen.tap("Оплатить")
        lateinit var page: Intent
        // The page may open after a network round trip, so the test waits and keeps the first
        // intent started.
        Screen.waitFor("payment page") { started().firstOrNull()?.also { page = it } != null }
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString, page.dataString!!.startsWith("${backend.baseUrl}/pay/"))
        ServerApi.refreshLink(device)
        assertFalse(MainActivity.isSubscriptionActive())
    }

    @Test fun theAboutSectionOpensTheCommunitySiteAndSupport() {
        Screen.tap("Написать в поддержку")
        settle()
        Screen.tap("О программе")
        settle()
        // The three taps queue three intents; their data strings are compared as a set, so their
        // order does not matter.
        for (row in listOf("Сообщество", "Сайт", "Поддержка")) Screen.tap(row)
        assertEquals(
            setOf("https://t.me/example_chat", "https://service.example", "https://t.me/example_support"),
            started().map { it.dataString }.toSet(),
        )
    }
}
