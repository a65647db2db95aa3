/*
 * Sends logs and support tickets through LogOutbox, which stores each packet as a file under
 * noBackupFilesDir/diagnostic_outbox before posting it to the routes in "api_base_url". Each job
 * reports through an onComplete callback that takes a LogBatch and a reason string. The helper
 * outcome turns that callback into a blocking result. Tests then check the stored packets and
 * their delivery states through their own Outbox on the same directory. They also read the send
 * history JSON in AppPrefs and the LOG_OUTBOX lines that DebugLogger writes. The route label is
 * non-ASCII and must come back unchanged in the history's "via" field.
 */
package app.vpn

import android.provider.Settings
import backend.BackendStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Logs and support tickets go through the on-disk outbox to the backend stand-in on loopback; retries and size limits. */
@RunWith(RobolectricTestRunner::class)
class LogOutboxTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn.start()
    /**
     * A freed loopback port with nothing listening, so every send to it fails at connect.
     */
    private val dead = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    /**
     * Lazy, so it opens the directory only after setUp has initialised the app's singletons; it
     * reads the same files that LogOutbox writes.
     */
    private val outbox by lazy { Outbox(File(app.noBackupFilesDir, "diagnostic_outbox")) }

    @Before fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        AppPrefs.init(app)
        DebugLogger.init(app.cacheDir)
        routes("ВПНР=${backend.baseUrl}")
    }

    @After fun tearDown() = backend.stop()

    private fun routes(setting: String) = AppPrefs.prefs.edit().putString("api_base_url", setting).commit()

    /**
     * Turns the JSON array string into a list of entries, one per recorded send.
     */
    private fun history() = JSONArray(AppPrefs.logSendHistory).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Runs one outbox job and returns what it reported to its onComplete. */
    private fun outcome(job: ((LogBatch?, String?) -> Unit) -> Unit): Pair<LogBatch?, String?> {
        // The callback may fire on another thread; the queue carries its arguments back to the
        // test thread.
        val done = LinkedBlockingQueue<Pair<LogBatch?, String?>>()
        job { batch, reason -> done.put(batch to reason) }
        // Waits up to 30 seconds; on timeout poll returns null and the !! fails the test.
        return done.poll(30, TimeUnit.SECONDS)!!
    }

    @Test fun sentLogsAreStoredOnDiskThenAcknowledged() {
        // Against a live route, the single log packet goes out on the first run.
        assertEquals(LogBatch(1, 1, 0, 0), outcome { LogOutbox.submitUpload(app, false, it) }.first)
        val entry = history().single()
        assertEquals("logs", entry.getString("type"))
        assertTrue(entry.getBoolean("ok"))
        assertEquals("ВПНР", entry.getString("via"))
        val id = entry.getString("upload_id")
        // Keeps only this packet's log lines and cuts each down to the word after "status=",
        // giving its states in the order they were written.
        val states = DebugLogger.debugLogFile!!.readLines().filter { "LOG_OUTBOX id=$id " in it }.map { it.substringAfter("status=").substringBefore(' ') }
        assertEquals(listOf("queued", "sending", "acked"), states)
        // A packet acknowledged by the backend is removed from disk.
        assertTrue(outbox.listPackets().isEmpty())
    }

    @Test fun ticketWithScreenshotWaitsOnDiskInBackoffUntilSavedPacketsAreResent() {
        routes("ВПНР=$dead")
        val jpeg = byteArrayOf(-1, -40, -1, -32, 0, 16, 74, 70, 73, 70)
        File(app.cacheDir, "pending_ticket.jpg").writeBytes(jpeg)
        // With the ticket flag set, both a logs packet and a ticket packet are built; the route is
        // unreachable, so both stay on disk.
        assertEquals(LogBatch(0, 2, 2, 2), outcome { LogOutbox.submitUpload(app, true, it) }.first)
        // The pending screenshot file is deleted once its bytes are inside the ticket packet.
        assertFalse(File(app.cacheDir, "pending_ticket.jpg").exists())
        val ticket = outbox.listPackets().map(outbox::readPacket).single { it.kind == PacketSource.TICKET }
        // The screenshot is carried in the ticket's JSON body as base64 under "screenshot_b64".
        assertEquals(Base64.getEncoder().encodeToString(jpeg), JSONObject(String(ticket.body)).getString("screenshot_b64"))
        val state = outbox.readState(ticket.packetId)
        assertEquals(DeliveryStatus.FAILED, state.status)
        // After the failure the next attempt is scheduled roughly 100 to 120 seconds ahead.
        assertTrue(state.nextAttemptAt - System.currentTimeMillis() in 100_000..120_000)

        routes("ВПНР=${backend.baseUrl}")
        // A run that is not forced leaves packets in their backoff alone; "retry_saved" sends them now.
        assertEquals(LogBatch(0, 2, 2, 0), outcome { LogOutbox.runUpload(app, it, DiagnosticSender(app, false)) }.first)
        // The forced reader run (last argument true) resends both saved packets despite their
        // backoff, and both are acknowledged.
        assertEquals(LogBatch(2, 2, 0, 0), outcome { LogcatReader(1, app, it, true).run() }.first)
        assertEquals(setOf("logs", "ticket"), history().filter { it.getBoolean("ok") }.map { it.getString("type") }.toSet())
    }

    @Test fun oversizeBodyIsNotStoredAndA413IsKeptWithoutRetry() {
        // The body is one byte over 5 MiB, so the job refuses it before writing anything and
        // reports a null batch with a reason text for the user.
        val (none, reason) = outcome { LogOutbox.submitPacket(app, PacketSource.LOGS, { ByteArray(5 * 1024 * 1024 + 1) }, it) }
        assertNull(none)
        assertEquals("Пакет больше 5 МиБ; уменьши вложение и отправь снова", reason)
        assertTrue(outbox.listPackets().isEmpty())

        // A route with a smaller body limit than the app's answers 413.
        val limited = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request gets 413 with no body (length -1), whatever the path.
        limited.createContext("/") { it.sendResponseHeaders(413, -1); it.close() }
        limited.start()
        try {
            routes("ВПНР=http://127.0.0.1:${limited.address.port}")
            assertEquals(LogBatch(0, 1, 1, 1), outcome { LogOutbox.submitPacket(app, PacketSource.LOGS, { ByteArray(1024) { 'x'.code.toByte() } }, it) }.first)
            val id = outbox.listPackets().single().name.removeSuffix(".packet")
            // The packet stays on disk with the SIZE_REJECTED state rather than a retry state.
            assertEquals(DeliveryStatus.SIZE_REJECTED, outbox.readState(id).status)
            routes("ВПНР=${backend.baseUrl}")
            // Even a forced run against the working backend leaves that packet unsent, and its
            // state does not change.
            assertEquals(LogBatch(0, 1, 1, 1), outcome { LogcatReader(1, app, it, true).run() }.first)
            assertEquals(DeliveryStatus.SIZE_REJECTED, outbox.readState(id).status)
        } finally {
            // Stops the extra server with no delay, even when an assertion above has failed.
            limited.stop(0)
        }
    }
}
