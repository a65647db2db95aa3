/*
 * Queues diagnostic packets (collected logs or a support ticket) in a file-backed Outbox under
 * noBackupFilesDir and sends them on one background thread. It keeps a capped JSON send history in
 * AppPrefs and publishes the pending count in LogCollector.pendingCount. Both submit entry points
 * pass their work to runUpload. runUpload initialises prefs and the debug log, then moves any
 * legacy pending log body or ticket file into the outbox before running the work. Each packet is
 * written to the history before sendAndRecord sends it. Failures become a null batch plus a
 * user-facing reason passed to onComplete.
 */
package app.vpn

import android.content.Context
import app.net.route.ApiRouteClient
import app.ui3.LogCollector
import com.soltanex.R
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

internal object LogOutbox {
    /**
     * Cap on log_send_history entries; only acked or unavailable entries are trimmed to reach it,
     * so pending entries can keep the list above the cap.
     */
    private const val MAX_HISTORY_ENTRIES = 160

    /**
     * A single named worker thread runs every job submitted here, so uploads run one at a time in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "LogOutbox") }

    /**
     * Stores one packet of the given kind, with its bytes from collect(), and sends it straight
     * away; selected is always 1 in the resulting batch.
     */
    fun submitPacket(
        context: Context,
        kind: PacketSource,
        collect: () -> ByteArray,
        onComplete: (LogBatch?, String?) -> Unit,
    ) {
        // Only the application context is captured, so the queued job does not hold the caller's
        // context.
        val app = context.applicationContext
        executor.execute {
            // collect() runs here on the worker thread; if it or enqueue throws, runUpload reports
            // a reason instead of a batch.
            runUpload(app, onComplete) { outbox ->
                val packet = Outbox.enqueue(outbox, kind, collect(), diagnosticHwid(app), 391, app.getString(R.string.app_version))
                val sent = sendAndRecord(app, packet, outbox)
                // Example: a failed send gives LogBatch(0, 1, pending, 1), and a successful one
                // gives LogBatch(1, 1, pending, 0).
                LogBatch(if (sent) 1 else 0, 1, outbox.pendingCount(), if (sent) 0 else 1)
            }
        }
    }

    /**
     * Returns the last count published to LogCollector, not a fresh read of the outbox.
     */
    fun remaining(): Int = LogCollector.pendingCount.value

    /**
     * Queues a log upload, plus a ticket packet when includeScreenshot is set; the returned Future
     * lets the caller wait for or cancel the job.
     */
    fun submitUpload(
        context: Context,
        includeScreenshot: Boolean,
        onComplete: (LogBatch?, String?) -> Unit,
    ): Future<*> {
        val app = context.applicationContext
        return executor.submit(Runnable {
            runUpload(app, onComplete) { outbox -> runWorker(app, includeScreenshot, outbox) }
        })
    }

    /**
     * Shared frame for every upload: sets up prefs, logging and the outbox, migrates legacy files,
     * runs work, then publishes the pending count and hands onComplete either a batch or a reason.
     */
    fun runUpload(
        context: Context,
        onComplete: (LogBatch?, String?) -> Unit,
        work: (Outbox) -> LogBatch,
    ) {
        // Declared outside the try so the failure path can still read the pending count when the
        // outbox was opened.
        var outbox: Outbox? = null
        try {
            AppPrefs.init(context)
            // The debug log is initialised in the cache directory only when it has no file yet.
            context.cacheDir.also { dir -> if (DebugLogger.debugLogFile == null) DebugLogger.init(dir) }
            outbox = Outbox(File(context.noBackupFilesDir, "diagnostic_outbox"))
            var legacyPending = 0
            // A migration failure is logged but does not stop the upload; the legacy items left
            // behind are counted instead.
            try {
                migrateLegacyFiles(context, outbox)
            } catch (error: Exception) {
                DebugLogger.logWarn(
                    "LOG_OUTBOX stage=migrate result=retained exception=${error.javaClass.simpleName}",
                )
                // Example: a leftover pending_log_body and a pending_ticket.json file give
                // legacyPending 2.
                if (AppPrefs.prefs.getString("pending_log_body", "").orEmpty().isNotEmpty()) legacyPending = 1
                if (File(context.cacheDir, "pending_ticket.json").isFile) legacyPending += 1
            }
            // work runs after migration, so any migrated legacy packet is already in the outbox
            // when the work counts pending packets.
            val batch = work(outbox)
            // Legacy packets that could not be migrated still count as pending
            val result = LogBatch(
                batch.sent,
                batch.selected + legacyPending,
                batch.remaining + legacyPending,
                batch.failed + legacyPending,
            )
            // Published before onComplete, so the callback reads the updated count through
            // remaining().
            LogCollector.pendingCount.value = result.remaining
            // runCatching keeps an exception thrown by the callback out of the catch below, which
            // would otherwise report a second time with a failure reason.
            runCatching { onComplete(result, null) }
        } catch (error: Exception) {
            // If the outbox was never opened, the count published earlier is kept.
            LogCollector.pendingCount.value = outbox?.pendingCount() ?: remaining()
            DebugLogger.logWarn(
                "LOG_OUTBOX stage=worker result=failed exception=${error.javaClass.simpleName} " +
                    "remaining=${remaining()}",
            )
            // Maps the exception type to the message shown to the user: each storage limit has its
            // own text, and any other error gets a generic one.
            val reason = when (error) {
                is OutboxFullException -> "Хранилище отправок заполнено; новый пакет не сохранён"
                is UploadTooLargeException -> "Пакет больше 5 МиБ; уменьши вложение и отправь снова"
                else -> "Не удалось сохранить или отправить пакет"
            }
            runCatching { onComplete(null, reason) }
        }
    }

    /**
     * Enqueues the collected logs and, if asked, a ticket, sending the ticket at once and the log
     * packet last. selected counts packets stored; failed counts packets not stored or not
     * acknowledged.
     */
    private fun runWorker(
        context: Context,
        includeScreenshot: Boolean,
        outbox: Outbox,
    ): LogBatch {
        var selected = 0
        var sent = 0
        var failed = 0
        // Stays null when collecting or storing the logs fails; both the ticket step and the final
        // send check it.
        var packet: Packet? = null
        try {
            packet = Outbox.enqueue(
                outbox,
                PacketSource.LOGS,
                LogCollector.collectForUpload(context),
                diagnosticHwid(context),
                391,
                context.getString(R.string.app_version),
            )
            selected = 1
        }
        catch (error: DiagnosticStorageException) {
            failed = 1
            DebugLogger.logWarn("LOG_OUTBOX stage=collect result=failed exception=${error.javaClass.simpleName}")
        }
        if (includeScreenshot) {
            try {
                // A ticket is stored only after the log packet was stored.
                if (packet == null) throw OutboxFullException()
                val screenshot = context.cacheDir.resolve("pending_ticket.jpg")
                val ticketPacket = Outbox.enqueue(
                    outbox,
                    PacketSource.TICKET,
                    LogCollector.collectTicketForUpload(context, screenshot),
                    diagnosticHwid(context),
                    391,
                    context.getString(R.string.app_version),
                )
                selected += 1
                if (sendAndRecord(context, ticketPacket, outbox)) sent += 1 else failed += 1
                // Once the ticket is stored, both transient cache files are removed; a delete that
                // returns false raises IOException.
                val committedScreenshot = context.cacheDir.resolve("pending_ticket.json")
                if (!committedScreenshot.delete() || screenshot.isFile && !screenshot.delete())
                    throw IOException("transient_ticket_clear_failed")
            } catch (error: DiagnosticStorageException) {
                // Even when the ticket step fails, a stored log packet is still sent below.
                failed += 1
                DebugLogger.logWarn(
                    "LOG_OUTBOX stage=ticket_collect result=preserved exception=${error.javaClass.simpleName}",
                )
            }
        }
        // The log packet is sent last, after any ticket; one that failed at collect is counted already.
        if (packet != null) { if (sendAndRecord(context, packet, outbox)) sent += 1 else failed += 1 }
        // Read after both sends, so it reflects their outcome and includes older packets still
        // queued.
        val remaining = outbox.pendingCount()
        DebugLogger.logInfo(
            "LOG_OUTBOX stage=worker result=complete selected=$selected sent=$sent " +
                "failed=$failed remaining=$remaining",
        )
        return LogBatch(sent, selected, remaining, failed)
    }

    /**
     * Moves the two legacy stores, a log body in prefs and a ticket JSON with an optional
     * screenshot in cache, into the outbox, then flags history entries that can no longer be
     * resent. Each source is cleared only after its packet is stored, so a failure in between
     * leaves the source for the next run.
     */
    fun migrateLegacyFiles(context: Context, outbox: Outbox) {
        val hwid = diagnosticHwid(context)
        val oldBody = AppPrefs.prefs.getString("pending_log_body", "").orEmpty()
        val clearOldBody = { AppPrefs.prefs.edit().remove("pending_log_body").commit() }
        val oldPacket = oldBody.takeIf { it.isNotEmpty() }?.let {
            val body = it.toByteArray(Charsets.UTF_8)
            // The legacy body carries no version or time, so it is stored with version 0 and the
            // current time.
            val packet = outbox.store(
                PacketSource.LOGS,
                body,
                hwid,
                0,
                "legacy_original_version_unknown",
                System.currentTimeMillis(),
                diagnosticSha256(PacketSource.LOGS, body),
            )
            // commit returns false on a failed write; throwing then leaves the prefs body in place
            // for the next attempt.
            if (!clearOldBody()) throw IOException("legacy_log_clear_failed")
            packet
        }
        if (oldPacket != null) appendHistory(oldPacket, outbox.readState(oldPacket.packetId))
        val ticket = context.cacheDir.resolve("pending_ticket.json")
        val screenshot = context.cacheDir.resolve("pending_screenshot.jpg")
        val ticketPacket = if (ticket.isFile) {
            // 5_242_880 bytes is 5 MiB. Either file over that size stops migration, and runUpload
            // then counts the ticket as still pending because pending_ticket.json remains.
            if (ticket.length() > 5_242_880L || screenshot.isFile && screenshot.length() > 5_242_880L)
                throw UploadTooLargeException()
            val json = JSONObject(ticket.readText(Charsets.UTF_8))
            // The screenshot is folded into the JSON as Base64 only when the ticket does not
            // already carry one.
            if (!json.has("screenshot_b64") && screenshot.isFile)
                json.put("screenshot_b64", Base64.getEncoder().encodeToString(screenshot.readBytes()))
            val body = json.toString().toByteArray(Charsets.UTF_8)
            val packet = outbox.store(
                PacketSource.TICKET,
                body,
                hwid,
                0,
                "legacy_original_version_unknown",
                json.optLong("timestamp", ticket.lastModified()),
                diagnosticSha256(PacketSource.TICKET, body),
            )
            // The ticket file must be deleted or migration fails; the screenshot is deleted
            // without checking the result.
            if (!ticket.delete()) throw IOException("legacy_ticket_clear_failed")
            if (screenshot.isFile) screenshot.delete()
            packet
        } else null
        if (ticketPacket != null) appendHistory(ticketPacket, outbox.readState(ticketPacket.packetId))
        // Entries that never succeeded and have no upload_id cannot be tied to an outbox packet.
        // They are flagged unavailable, which also lets appendHistory's trimming remove them.
        synchronized(AppPrefs) {
            val raw = runCatching { JSONArray(AppPrefs.logSendHistory) }.getOrNull() ?: JSONArray()
            var changed = false
            for (index in 0 until raw.length()) {
                val entry = raw.optJSONObject(index) ?: continue
                if (!entry.optBoolean("ok") && !entry.has("upload_id") && !entry.optBoolean("unavailable")) {
                    entry.put("unavailable", true).put("via", "Старый пакет не сохранился")
                    changed = true
                }
            }
            // Written with apply rather than commit, so a failed write here raises nothing.
            if (changed) AppPrefs.prefs.edit().putString("log_send_history", raw.toString()).apply()
        }
        LogCollector.pendingCount.value = outbox.pendingCount()
    }

    /**
     * Logs the packet's state, then replaces the history entry with the same upload_id or appends
     * a new one, all under the AppPrefs lock that migration also takes.
     */
    fun appendHistory(packet: Packet, state: RouteState) {
        DebugLogger.logInfo(
            "LOG_OUTBOX id=${packet.packetId} kind=${packet.kind.name.lowercase()} " +
                "status=${state.status.name.lowercase()} attempts=${state.attempts} " +
                "source_version=${packet.version} sha256=${packet.sha256} " +
                "reason=${if (state.reason.isBlank()) "-" else state.reason}",
        )
        synchronized(AppPrefs) {
            val old = runCatching { JSONArray(AppPrefs.logSendHistory) }.getOrNull() ?: JSONArray()
            val array = JSONArray()
            var updated = false
            for (index in 0 until old.length()) {
                val entry = old.optJSONObject(index) ?: continue
                if (entry.optString("upload_id") == packet.packetId) {
                    array.put(buildHistoryEntry(packet, state))
                    updated = true
                } else array.put(entry)
            }
            if (!updated) array.put(buildHistoryEntry(packet, state))
            // Removes the earliest acked or unavailable entry, one at a time; if none qualifies,
            // the loop stops and the list stays over the cap. Example: with 161 entries where the
            // first two are pending and the third is acked, the third is dropped.
            while (array.length() > MAX_HISTORY_ENTRIES) {
                val removable = (0 until array.length()).firstOrNull {
                    val entry = array.optJSONObject(it) ?: return@firstOrNull false
                    entry.optBoolean("ok") || entry.optBoolean("unavailable")
                } ?: break
                array.remove(removable)
            }
            // commit turns a failed write into an IOException for the caller.
            if (!AppPrefs.prefs.edit().putString("log_send_history", array.toString()).commit()) {
                throw IOException("outbox_history_write_failed")
            }
        }
    }

    /**
     * ok is true only for ACKED. For ACKED, via holds the label of the route that delivered the
     * packet; for any other status it holds a fixed label.
     */
    fun buildHistoryEntry(packet: Packet, state: RouteState): JSONObject =
        JSONObject()
            .put("upload_id", packet.packetId)
            .put("sha256", packet.sha256)
            .put("ts", packet.timestamp)
            .put("ok", state.status == DeliveryStatus.ACKED)
            .put("ver", packet.version)
            .put("type", if (packet.kind == PacketSource.LOGS) "logs" else "ticket")
            .put("state", state.status.name)
            .put("attempts", state.attempts)
            .put("via", when (state.status) {
                DeliveryStatus.ACKED -> state.route
                DeliveryStatus.QUEUED -> "Сохранено"
                DeliveryStatus.SENDING -> "Отправка"
                DeliveryStatus.SIZE_REJECTED -> "Пакет больше лимита сервера"
                DeliveryStatus.CORRUPT -> "Пакет повреждён"
                DeliveryStatus.FAILED -> "Не отправлено"
            })
            .put("detail", state.reason)

    /**
     * Posts the packet through RouteSelector with the upload id and hash in the query. A route
     * counts as delivered only on HTTP 200 with a body that acknowledges this id and hash.
     */
    fun sendPacket(context: Context, packet: Packet): Delivery {
        var lastResponse: ProtectedApiResponse? = null
        var tooLarge = false
        var response: ProtectedApiResponse? = null
        response = RouteSelector(ApiRouteClient(context, 3)).postPayload(
            "${packet.kind.path}?upload_id=${packet.packetId}&payload_sha256=${packet.sha256}",
            packet.hwid,
            packet.body,
            packet.kind.label,
        ) { attempt ->
            lastResponse = attempt
            // A 413 from any route marks the packet too large, even if a later route answered
            // differently.
            tooLarge = tooLarge || attempt.code == 413
            // The send-logs dialog marks each route it tried: 1 delivered, 2 failed.
            (attempt.code == 200 && attempt.acknowledges(packet.packetId, packet.sha256))
                .also { LogCollector.stageCounts[attempt.route.label] = if (it) 1 else 2 }
        }
        if (response != null) return Delivery(true, route = response.route.label)
        val captured = lastResponse
        val label = captured?.route?.label.orEmpty()
        // Example: a last attempt with 503 gives http_503, a 200 without a matching ack gives
        // ack_mismatch, and no attempt at all gives transport_failed.
        val reason = when {
            captured == null -> "transport_failed"
            captured.code == 200 -> "ack_mismatch"
            else -> "http_${captured.code}"
        }
        return Delivery(false, tooLarge, label, reason)
    }

    /**
     * Records the stored packet in the history, then sends it at once whatever its backoff; true when
     * the backend acknowledged it.
     */
    fun sendAndRecord(context: Context, packet: Packet, outbox: Outbox): Boolean {
        appendHistory(packet, outbox.readState(packet.packetId))
        // Only this packet id is sent; appendHistory is handed to the outbox so it can record
        // later state changes.
        return outbox.sendPending(true, System.currentTimeMillis(), packet.packetId, PacketSender(context, 0), LogOutbox::appendHistory).sent == 1
    }

    /** The device id a packet is sent under: the one the backend knows this device by. */
    private fun diagnosticHwid(context: Context): String = AppState.deviceUuid(context)

    /** A legacy packet's upload id: the SHA-256 of its kind and body in UUID form, so a repeated migration stores it once. */
    private fun diagnosticSha256(kind: PacketSource, body: ByteArray): String =
        AppState.sha256Hex(kind.name.toByteArray(Charsets.UTF_8) + body).let {
            "${it.substring(0, 8)}-${it.substring(8, 12)}-${it.substring(12, 16)}-${it.substring(16, 20)}-${it.substring(20, 32)}"
        }
}
