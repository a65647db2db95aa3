/*
 * Tests that the home screen shows what the backend serves: the inbox with its popup, the marquee
 * and the update banner, and that inbox acknowledgements are queued while the network fails. Each
 * test gets a fresh BackendStandIn on loopback, whose baseUrl is written to the "api_base_url"
 * pref, so every request the app makes goes to it. setUp also resets the prefs and the
 * InboxRepository flows, because these stay in process-wide objects between tests. Backend state
 * is checked per device through [device], and the activity opened by open() is destroyed in
 * tearDown before the backend stops.
 */
package com.soltanex.neon

import android.content.Context
import app.tasks.UpdateCallback
import app.ui3.AppMessage
import app.ui3.InboxRepository
import app.ui3.ServerApi
import app.vpn.AppPrefs
import app.vpn.AppState
import backend.BackendStandIn
import com.sun.net.httpserver.HttpServer
import com.soltanex.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

/** The home screen's parts that come from the backend: the inbox, the marquee, and the update banner. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h740dp")
class HomeBackendTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStandIn
    private var opened: org.robolectric.android.controller.ActivityController<NeonActivity>? = null
    /**
     * A getter, not a stored value, so it is computed when a test reads it, after setUp has set
     * ANDROID_ID, rather than when the test instance is built.
     */
    private val device get() = AppState.deviceUuid(app)

    @Before fun setUp() {
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // A new backend per test, so message ids start again at 1 and no device keeps acks from an
        // earlier test.
        backend = BackendStandIn.start()
        AppPrefs.ensureInitialized(app)
        // the user allowed notifications
        org.robolectric.Shadows.shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // clear() wipes the ack queue and any staged update left by an earlier test;
        // is_first_launch false keeps the privacy splash out of the way.
        AppPrefs.prefs.edit().clear().putBoolean("is_first_launch", false).putString("api_base_url", backend.baseUrl).commit()
        // InboxRepository keeps its flows and shown ids between tests, so they are emptied here or
        // one test's popups would show in the next.
        InboxRepository.messages.value = emptyList()
        InboxRepository.popupMessages.value = emptyList()
        InboxRepository.shownPopupIds.clear()
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @After fun tearDown() {
        // Null when the test never opened the activity, as in the two ack tests.
        opened?.pause()?.stop()?.destroy()
        // Pending looper work runs before the backend it may call is stopped.
        Screen.idle()
        backend.stop()
    }

    private fun open(): NeonActivity = Robolectric.buildActivity(NeonActivity::class.java).setup().also { opened = it }.get()

    @Test fun theInboxListsTheMessagesAndThePopupAndAnExpandedMessageAreAcknowledged() {
        // Arguments in order: severity, display, showPopup, buttons, snoozeDays, url, urlLabel,
        // priority. This one is a popup with priority 1; the news below is a list message with no
        // popup.
        val popup = backend.addMessage("Плановые работы", "Сервер Молния 1 будет недоступен ночью.", "warning", "popup", true,
            "ok_dismiss", 0, "https://example.org/status", "Статус", 1)
        val news = backend.addMessage("Новый сервер", "В Хельсинки появился сервер.", "info", "list", false, "ok", 0, null, null, 0)
        open()
        // The newest popup message opens on its own; its checkbox turns OK into "don't show again".
        Screen.waitFor("popup") { "Плановые работы" in Screen.texts() && "Больше не показывать" in Screen.texts() }
        // The link label is shown with an arrow in front of it.
        assertTrue(Screen.texts().toString(), "↗ Статус" in Screen.texts())
        Screen.shoot("neon-inbox-popup")
        Screen.tap("Больше не показывать")
        Screen.tap("OK")
        // The ack goes out over HTTP off the main thread, so the test polls the backend rather
        // than asserting at once.
        Screen.waitFor("dismissed ack") { backend.messageState(device, popup) == "dismissed" }
        assertFalse(Screen.texts().toString(), "Больше не показывать" in Screen.texts())

        // The envelope opens the list: both messages, the unread one marked; expanding it acks it as read.
        Screen.tap("Сообщения")
        val texts = Screen.texts()
        assertTrue(texts.toString(), "Плановые работы" in texts && "Новый сервер" in texts && "новое" in texts)
        Screen.shoot("neon-inbox-list")
        Screen.tap("Новый сервер")
        assertTrue(Screen.texts().toString(), "В Хельсинки появился сервер." in Screen.texts())
        // the queue is cleared once the backend's answer is in
        Screen.waitFor("read ack") { backend.messageState(device, news) == "read" && AppPrefs.prefs.getString("inbox_ack_queue", null) == "[]" }
    }

    @Test fun anAckTheBackendMissesStaysQueuedAndGoesOutBeforeTheNextInbox() {
        val id = backend.addMessage("Плановые работы", "Ночью.", "critical", "popup", true, "ok_snooze", 3, "ftp://x", null, 0)
        // No activity is opened here, so the context ServerApi needs is set directly.
        ServerApi.appContext = app
        // Returns with the inbox already loaded: the lines below assert without waiting.
        InboxRepository.refreshInbox(app)
        val message = InboxRepository.messages.value.single()
        // Only http(s) links are shown; a popup waits for it.
        assertNull(message.httpUrl)
        assertEquals(listOf(id), InboxRepository.popupMessages.value.map { it.id })

        // The backend can't be reached: the snooze is applied here and kept in the queue.
        AppPrefs.prefs.edit().putString("api_base_url", "http://127.0.0.1:9").commit()
        // Invoked with true; the asserts below show the message ends up snoozed on the app's side.
        UpdateCallback(6, message, app)(true)
        Screen.waitFor("queued") { AppPrefs.prefs.getString("inbox_ack_queue", "")!!.contains("snoozed") }
        assertEquals("snoozed", InboxRepository.messages.value.single().state)
        assertTrue(InboxRepository.popupMessages.value.isEmpty())
        // The backend never got the ack, so its state is still the default.
        assertEquals("new", backend.messageState(device, id))

        // Back online: the queue goes out first, so the inbox comes back snoozed and the popup stays closed.
        AppPrefs.prefs.edit().putString("api_base_url", backend.baseUrl).commit()
        InboxRepository.refreshInbox(app)
        // Asserted right after refreshInbox, so the queued ack must have been flushed inside that
        // call, before the inbox was fetched.
        assertEquals("snoozed", backend.messageState(device, id))
        assertEquals("[]", AppPrefs.prefs.getString("inbox_ack_queue", null))
        assertEquals("snoozed", InboxRepository.messages.value.single().state)
        assertTrue(InboxRepository.popupMessages.value.isEmpty())
        // A reply that doesn't parse leaves the inbox as it was.
        assertNull(AppMessage.parseMessages("<html>"))
    }

    @Test fun anAckQueuedWhileAFlushWaitsOnTheNetworkStaysQueued() {
        ServerApi.appContext = app
        // A backend that holds each ack until the test answers it.
        val held = LinkedBlockingQueue<CompletableFuture<Int>>()
        // Port 0 picks a free port. A cached pool gives each held request its own thread; on one
        // thread, a held ack would keep the next one from being read.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                // Blocks this request until the test completes the future with the status code to
                // answer.
                val code = CompletableFuture<Int>().also { held.put(it) }.get()
                val body = """{"ok":true}""".toByteArray()
                ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        AppPrefs.prefs.edit().putString("api_base_url", "http://127.0.0.1:${slow.address.port}").commit()
        InboxRepository.queueInboxAck(1, app, "read")
        // The first flush's request for ack 1, held open while the second ack is queued.
        val first = held.take()
        // The second ack's flush sends both and keeps both (500); then the first flush's ack of 1 gets through.
        InboxRepository.queueInboxAck(2, app, "read")
        // The second flush posts ack 1 and ack 2 as two requests; both get 500, so both stay in
        // the queue and two log lines follow.
        held.take().complete(500); held.take().complete(500)
        Screen.waitFor("second flush") { ShadowLog.getLogsForTag("VPNR").count { it.msg.contains("(оставлен в очереди)") } == 2 }
        // The first flush now gets 200 for ack 1 and drops only that id, leaving ack 2, which its
        // own flush had not sent.
        first.complete(200)
        Screen.waitFor("first flush") { !AppPrefs.prefs.getString("inbox_ack_queue", "")!!.contains("\"id\":1") }
        // The exact form in which the queue is stored: a JSON array of id/action pairs.
        assertEquals("""[{"id":2,"action":"read"}]""", AppPrefs.prefs.getString("inbox_ack_queue", null))
        slow.stop(0)
    }

    @Test fun theMarqueeShowsTheConfigsText() {
        // Font size 16, white text on a violet background.
        backend.setMarquee("Скидка 20% на годовой тариф", 16, "#FFFFFF", "#6D28D9")
        open()
        Screen.waitFor("marquee") { "Скидка 20% на годовой тариф" in Screen.texts() }
        Screen.shoot("neon-marquee")
    }

    @Test fun theUpdateBannerShowsOnceAnUpdateIsStagedAndInstallsIt() {
        val activity = open()
        Screen.idle(500)
        // Nothing is staged yet, so no banner may show.
        assertFalse(Screen.texts().any { it.startsWith("Обновление") })
        // MainActivity stages the downloaded update: the banner follows the pending_update_* prefs.
        val apk = File(app.filesDir, "update-392.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        AppPrefs.prefs.edit().putString("pending_update_apk_path", apk.path).putInt("pending_update_version", 392).commit()
        Screen.waitFor("banner") { "Обновление 392 готово" in Screen.texts() }
        Screen.shoot("neon-update-banner")
        // Drains the activities started on launch, so the next one taken is the install.
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        Screen.tap("Установить")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("com.soltanex.INSTALL_UPDATE", install.action)
        assertEquals(apk.path, install.getStringExtra("update_apk_path"))
    }
}
