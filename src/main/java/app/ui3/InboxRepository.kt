package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import app.net.route.ApiRouteClient
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import app.vpn.RouteSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Глобальный репозиторий входящих сообщений сервера: состояние для UI,
 * очередь ack'ов (SharedPreferences) и офлайн-кэш inbox.
 *
 * Pending ack'и уходят на сервер ПЕРЕД загрузкой inbox, а ещё не доставленные
 * накладываются поверх серверных state.
 */
internal object InboxRepository {
    /**
     * Work launched here runs on the IO dispatcher, off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Все сообщения, отсортированные [messageOrder]. */
    val messages: MutableState<List<AppMessage>> = mutableStateOf(emptyList())

    /** Сообщения для popup рендера (show_popup и display=popup). */
    val popupMessages: MutableState<List<AppMessage>> = mutableStateOf(emptyList())

    val refreshing: MutableState<Boolean> = mutableStateOf(false)

    /** Уже показанные popup IDs — не показывать повторно после закрытия/silent. */
    val shownPopupIds = mutableSetOf<Int>()

    /** Единый comparator сообщений для списка и popup. */
    internal val messageOrder = compareByDescending<AppMessage> { it.severityRank }
        .thenByDescending { it.id }

    // ── Pending ack queue (SharedPreferences) ──

    private fun loadAckQueue(): Map<Int, String> {
        val raw = AppPrefs.prefs.getString("inbox_ack_queue", "") ?: ""
        if (raw.isBlank()) return emptyMap()
        // Any parse failure returns an empty map, so the next save overwrites the stored queue
        // with only the new entries.
        return try {
            val arr = JSONArray(raw)
            val map = HashMap<Int, String>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Entries with a missing or negative id, or an empty action, are dropped.
                val mid = obj.optInt("id", -1)
                val action = obj.optString("action", "")
                if (mid >= 0 && action.isNotEmpty()) {
                    // Для одного id остаётся старший ack.
                    if (AppMessage.stateRank(action) >= AppMessage.stateRank(map[mid] ?: "new")) map[mid] = action
                }
            }
            map
        } catch (_: Exception) { emptyMap() }
    }

    /**
     * The map is keyed by id, so the saved array holds at most one ack per message. Array order
     * follows HashMap iteration.
     */
    private fun saveAckQueue(map: HashMap<Int, String>) {
        val arr = JSONArray()
        for ((id, action) in map) {
            arr.put(JSONObject().put("id", id).put("action", action))
        }
        AppPrefs.prefs.edit { putString("inbox_ack_queue", arr.toString()) }
    }

    /**
     * Применяет ack локально (если он не ниже текущего state сообщения),
     * убирает сообщение из popup и ставит ack в очередь доставки.
     */
    fun queueInboxAck(id: Int, ctx: Context, action: String) {
        // Применяем ack в messages сразу, если он не ниже текущего state.
        messages.value = messages.value.map { msg ->
            if (msg.id == id && AppMessage.stateRank(action) >= AppMessage.stateRank(msg.state))
                // A lower-ranked action leaves the state unchanged, but the message is still
                // removed from popupMessages below.
                msg.copy(state = action) else msg
        }
        // Также убираем из popup (если он был показан)
        popupMessages.value = popupMessages.value.filter { it.id != id }
        // Добавляем в persistent queue
        // An action of equal rank replaces the queued one. A lower rank is ignored, but a flush is
        // still launched.
        synchronized(this) {
            val queue = HashMap(loadAckQueue())
            if (AppMessage.stateRank(action) >= AppMessage.stateRank(queue[id] ?: "new")) queue[id] = action
            saveAckQueue(queue)
        }

        // deviceId is read on the caller's thread before the flush moves to the IO scope.
        val device = ServerApi.deviceId(ctx)
        scope.launch { flushAckQueue(device) }
    }

    /**
     * Отправляет pending ack'и на сервер; доставленные снимаются с очереди,
     * остальные остаются для следующей попытки.
     */
    private fun flushAckQueue(device: String) {
        val queue = loadAckQueue()
        if (queue.isEmpty()) return
        val remaining = HashMap(queue)
        for ((mid, action) in queue) {
            // Without appContext the code is -1, so every entry stays queued.
            val code = ServerApi.appContext?.let { ctx ->
                val body = JSONObject().put("device", device)
                    .put("message_id", mid).put("action", action).toString()
                    .toByteArray()
                RouteSelector(ApiRouteClient(ctx, 3))
                    .post("/api/apk/messages/ack", device, body, "application/json") { }
                    ?.let { resp ->
                        val status = resp.code
                        val text = resp.bodyText
                        // 2xx засчитывается только с ожидаемым телом; 400 и 404 терминальны.
                        status.takeIf {
                            it == 400 || it == 404 ||
                                (it in 200..299 && (text.contains("\"ok\"") || text.contains("\"state\"")))
                        }
                    }
            } ?: -1
            // A missing response or any other status keeps the ack for the next flush.
            if (code in 200..299 || code == 400 || code == 404) {
                remaining.remove(mid)
                DebugLogger.logInfo("inbox ack id=$mid $action -> $code (снят с очереди)")
            } else {
                DebugLogger.logInfo("inbox ack id=$mid $action -> $code (оставлен в очереди)")
            }
        }
        // Only the delivered entries leave the queue as it is now, so an ack queued or raised
        // while this flush waited on the network stays.
        synchronized(this) {
            val current = HashMap(loadAckQueue())
            for ((mid, action) in queue) if (mid !in remaining && current[mid] == action) current.remove(mid)
            saveAckQueue(current)
        }
    }

    /**
     * Обновить inbox из сети. Flush pending queue первым, затем GET inbox.
     */
    fun refreshInbox(ctx: Context) {
        // The flush and the GET are called directly, not launched in scope, so both run on the
        // caller's thread.
        val device = ServerApi.deviceId(ctx)
        // Flush pending acks первым — иначе GET вернёт сообщения в старом state.
        flushAckQueue(device)
        val path = "/api/apk/messages?device=$device&platform=android&version=391"
        val text = ServerApi.appContext?.let { appCtx ->
            val client = RouteSelector(ApiRouteClient(appCtx, 3))
            // Falls back to the app context's deviceId, then to an empty token.
            val token = device.takeUnless { it.isBlank() }
                ?: ServerApi.appContext?.let { ServerApi.deviceId(it) }
                ?: ""
            client.probeDefaultRoutes(path, token) { }?.bodyText
        }
        // A null body or a null parse result leaves messages, popups and the cache unchanged.
        if (text != null) {
            AppMessage.parseMessages(text)?.let { newMessages ->
                // Pending acks поверх серверных state — пока ack не доставлен,
                // сервер отдаёт прежний state.
                val pending = loadAckQueue()
                val reconciled = if (pending.isEmpty()) newMessages else newMessages.map { m ->
                    val pendingState = pending[m.id] ?: return@map m
                    // Only a strictly higher pending state wins. On equal rank the server's
                    // message is kept.
                    if (AppMessage.stateRank(pendingState) > AppMessage.stateRank(m.state)) m.copy(state = pendingState) else m
                }
                val sorted = reconciled
                    .sortedWith(messageOrder)
                messages.value = sorted
                // Сохраняем в cache для offline (inbox_json).
                val cacheArr = JSONArray()
                // The cache keeps at most 100 messages, the first ones in messageOrder.
                for (m in sorted.take(100)) {
                    val obj = JSONObject()
                    obj.put("id", m.id)
                    obj.put("title", m.title)
                    obj.put("body", m.body)
                    obj.put("url", m.url ?: JSONObject.NULL)
                    obj.put("url_label", m.urlLabel ?: JSONObject.NULL)
                    obj.put("severity", m.severity)
                    obj.put("display", m.display)
                    obj.put("buttons", m.buttons)
                    obj.put("snooze_days", m.snoozeDays)
                    obj.put("priority", m.priority)
                    obj.put("state", m.state)
                    obj.put("snooze_until", m.snoozeUntil ?: JSONObject.NULL)
                    obj.put("show_popup", m.showPopup)
                    obj.put("created_at", m.createdAt)
                    cacheArr.put(obj)
                }
                AppPrefs.prefs.edit {
                    putString("inbox_json", JSONObject().put("messages", cacheArr).toString())
                }
                // Popup только для ещё не показанных сообщений.
                val newPopups = messages.value.filter {
                    it.showPopup && it.display == "popup"
                        && it.id !in shownPopupIds
                }
                popupMessages.value = newPopups.sortedWith(messageOrder)
            }
        }
    }

}
