// Stands in for the product's backend (its HTTP API, the encrypted config, the server lists, the
// update manifest and APK): one loopback HTTP server that keeps its state in memory and answers
// every call from the request and that state.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device id comes as the token in "Authorization: Bearer <id>" (any token is accepted), or
 * from the "device" query parameter or JSON field where the caller sends one. A GET of
 * "/api/x.json" is served as "/api/x". Nothing is paid unless a test calls [setPaid].
 */
class BackendStandIn private constructor(private val server: HttpServer, private val executor: ExecutorService) {
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val lock = Any()
    private val random = SecureRandom()
    private val devices = LinkedHashMap<String, Device>()
    private val accounts = ArrayList<Account>()
    private val friendInvites = HashMap<String, Invite>()
    private val tvCodes = HashMap<String, Invite>()
    private val messages = ArrayList<Message>()
    private val payments = HashMap<String, Payment>()
    private val uploads = HashMap<String, String>()
    private val tariffs = listOf(
        Tariff("month", "Месяц", 199, 30, 50, ""),
        Tariff("quarter", "3 месяца", 499, 90, 200, "Выгодно"),
    )
    private val servers = listOf(
        Server("hy-1", "Молния 1", "hysteria2", "vpn"),
        Server("re-1", "Реальность 1", "reality", "vpn"),
        Server("x5-re-1", "Мобильный Reality 1", "reality", "x5"),
        Server("x5-xh-1", "Мобильный XHTTP 1", "xhttp", "x5"),
    )
    private val realityPbk = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32))
    private val realitySid = hex(randomBytes(8))
    private val hyPassword = hex(randomBytes(16))
    private var xhttpPort = server.address.port
    private var marquee = Marquee("", 14, "#FFFFFF", "#333333")
    private var version = 391
    private var minVersion = 391
    private var changelog = ""
    private var publishedAt = Instant.now()

    /** The update APK served at the manifest's apk_url; a test may replace it. */
    @Volatile var apk: ByteArray = buildApk(391)

    private class Account(val id: Long, val username: String, val refCode: String) {
        val identities = HashSet<String>()
        var paidUntil: Instant? = null
        var totalGb = 0.0
        var remainingGb = 0.0
    }

    private class Device(val number: Int) {
        var account: Account? = null
        var uuid = ""
        var friend = false
        var friendPending = false
        var friendName = ""
        var limitGb: Double? = null
        var blocked = false
        var model = ""
        var referredBy: String? = null
        var heartbeat: JSONObject? = null
        val messageStates = HashMap<Int, String>()
        val snoozedUntil = HashMap<Int, Instant>()
    }

    private class Invite(val account: Account?, val device: String?) { var usedBy: String? = null }
    private class Message(
        val id: Int, val title: String, val body: String, val url: String?, val urlLabel: String?,
        val severity: String, val display: String, val buttons: String, val snoozeDays: Int,
        val priority: Int, val showPopup: Boolean, val createdAt: Instant,
    )
    private class Payment(val id: String, val device: String, val tariff: Tariff)
    private class Tariff(val sku: String, val title: String, val price: Int, val days: Int, val gb: Int, val badge: String)
    private class Server(val uid: String, val name: String, val transport: String, val type: String) { var port = 0 }
    private class Marquee(val text: String, val fontSize: Int, val textColor: String, val bgColor: String)
    private class Reply(val code: Int, val body: ByteArray, val type: String)

    init {
        servers.forEach { it.port = server.address.port }
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Links the device to the Telegram account named username, as the bot does; returns owner_user_id. */
    fun linkDevice(device: String, username: String): Long = synchronized(lock) {
        val account = accounts.firstOrNull { it.username == username } ?: newAccount(username)
        bind(deviceOf(device), account)
        account.id
    }

    /** Makes the subscription of the device's account active for days with totalGb. */
    fun setPaid(device: String, days: Int, totalGb: Double, remainingGb: Double = totalGb) = synchronized(lock) {
        val account = checkNotNull(deviceOf(device).account) { "device $device is not linked" }
        account.paidUntil = Instant.now().plus(days.toLong(), ChronoUnit.DAYS)
        account.totalGb = totalGb
        account.remainingGb = remainingGb
    }

    fun isLinked(device: String): Boolean = synchronized(lock) { devices[device]?.account != null }

    fun lastHeartbeat(device: String): JSONObject? = synchronized(lock) { devices[device]?.heartbeat }

    /** The referral code of the device's account, or null while it is not linked. */
    fun refCodeOf(device: String): String? = synchronized(lock) { devices[device]?.account?.refCode }

    /** A one-time id for /sub2/<id> that makes its opener a friend device of ownerDevice's account. */
    fun friendToken(ownerDevice: String): String = synchronized(lock) {
        val account = checkNotNull(deviceOf(ownerDevice).account) { "device $ownerDevice is not linked" }
        hex(randomBytes(12)).also { friendInvites[it] = Invite(account, null) }
    }

    /** A pair code as the TV shows it; POST /api/tv/pair/link with it links tvDevice to the caller's account. */
    fun tvPairCode(tvDevice: String): String = synchronized(lock) {
        deviceOf(tvDevice)
        var code: String
        do { code = (100000 + random.nextInt(900000)).toString() } while (code in tvCodes)
        tvCodes[code] = Invite(null, tvDevice)
        code
    }

    fun addMessage(
        title: String,
        body: String,
        severity: String = "info",
        display: String = "list",
        showPopup: Boolean = false,
        buttons: String = "ok",
        snoozeDays: Int = 0,
        url: String? = null,
        urlLabel: String? = null,
        priority: Int = 0,
    ): Int = synchronized(lock) {
        val id = messages.size + 1
        messages.add(Message(id, title, body, url, urlLabel, severity, display, buttons, snoozeDays, priority, showPopup, Instant.now()))
        id
    }

    /** The state the device's acknowledgements gave the message ("new" without any). */
    fun messageState(device: String, id: Int): String = synchronized(lock) { devices[device]?.let { stateOf(it, id) } ?: "new" }

    /** Publishes a version whose APK is a freshly built small zip unless apk is given. */
    fun publishVersion(version: Int, minVersion: Int = 391, changelog: String = "", apk: ByteArray = buildApk(version)) = synchronized(lock) {
        this.version = version
        this.minVersion = minVersion
        this.changelog = changelog
        this.publishedAt = Instant.now()
        this.apk = apk
    }

    /** Points the servers of transport ("hysteria2", "reality", "xhttp"; null = all) at 127.0.0.1:port. */
    fun setServerPort(port: Int, transport: String? = null) = synchronized(lock) {
        servers.filter { transport == null || it.transport == transport }.forEach { it.port = port }
        if (transport == null || transport == "xhttp") xhttpPort = port
    }

    fun setMarquee(text: String, fontSize: Int = 14, textColor: String = "#FFFFFF", bgColor: String = "#333333") = synchronized(lock) {
        marquee = Marquee(text, fontSize, textColor, bgColor)
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                synchronized(lock) { route(exchange) }
            } catch (e: Exception) {
                json(500, JSONObject().put("ok", false).put("error", e.javaClass.simpleName))
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val rawPath = exchange.requestURI.rawPath
        val path = if (method == "GET" && rawPath.startsWith("/api/") && rawPath.endsWith(".json")) rawPath.removeSuffix(".json") else rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        val finalize = Regex("/api/apk/auth/(vk|google)/finalize").matchEntire(path)
        if (method == "POST" && (path == "/api/apk/logs" || path == "/api/apk/ticket")) {
            return upload(path.substringAfterLast('/'), query, exchange)
        }
        if (method == "GET") {
            return when {
                path == "/vpnr_config2.enc" -> Reply(200, encrypt(configJson().toString()).toByteArray(), "text/plain")
                path == "/vpn_servers.json" -> Reply(200, vpnServers().toString().toByteArray(), "application/json")
                path == "/api/apk/link" -> linkStatus(query["device"] ?: token)
                path.startsWith("/sub2/") -> subscription(path.removePrefix("/sub2/"), token)
                path == "/api/apk/friend-pending" -> friendPending(query["device"] ?: token)
                path == "/api/apk/invite" -> invite(query["device"] ?: token)
                path == "/api/apk/referral-stats" -> referralStats(query["device"] ?: token)
                path == "/api/apk/tariffs" -> json(200, JSONObject().put("tariffs", JSONArray(tariffs.map {
                    JSONObject().put("price", it.price).put("days", it.days).put("gb", it.gb)
                        .put("sku", it.sku).put("title", it.title).put("badge", it.badge)
                })))
                path == "/api/apk/config" -> json(200, JSONObject().put("marquee", JSONObject().put("text", marquee.text)
                    .put("font_size", marquee.fontSize).put("text_color", marquee.textColor).put("bg_color", marquee.bgColor)))
                path == "/api/apk/messages" -> inbox(query["device"] ?: token)
                path == "/api/apk/version" -> json(200, manifest())
                path == "/update/vpnr.apk" || path == "/update/vpnr_arm32.apk" -> Reply(200, apk, "application/vnd.android.package-archive")
                path.startsWith("/pay/") -> paymentPage(path.removePrefix("/pay/"))
                else -> json(404, error("not_found"))
            }
        }
        if (method != "POST") return json(405, error("method_not_allowed"))
        val body = try {
            JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        } catch (e: Exception) {
            return json(400, error("bad_json"))
        }
        val device = body.optString("device").ifBlank { token }
        return when {
            path == "/api/apk/link" -> {
                if (device.isBlank()) return json(400, error("no_device"))
                deviceOf(device).model = body.optString("model")
                json(200, JSONObject().put("ok", true))
            }
            finalize != null -> authFinalize(finalize.groupValues[1], device, body)
            path == "/api/tv/pair/link" -> tvLink(body.optString("code").trim(), device)
            path == "/api/apk/friend-setup" -> friendSetup(device, body)
            path == "/api/apk/device/unlink" -> unlink(device)
            path == "/api/apk/device/block" -> block(device, body)
            path == "/api/apk/ref-hint" -> refHint(device, body.optString("ref").trim())
            path == "/api/apk/pay/create" -> payCreate(device, body.optString("sku"))
            path == "/api/apk/messages/ack" -> ack(device, body)
            path == "/api/apk/heartbeat" -> {
                if (device.isBlank()) return json(400, error("no_device"))
                deviceOf(device).heartbeat = body
                json(200, JSONObject().put("ok", true))
            }
            else -> json(404, error("not_found"))
        }
    }

    private fun linkStatus(id: String): Reply {
        if (id.isBlank()) return json(400, error("no_device"))
        val device = deviceOf(id)
        val account = device.account
        if (account == null || device.blocked) return json(200, JSONObject().put("linked", false).put("blocked", device.blocked))
        val paidUntil = account.paidUntil?.takeIf { it.isAfter(Instant.now()) }
        val remaining = if (paidUntil == null) 0.0 else account.remainingGb
        val limit = device.limitGb
        return json(200, JSONObject()
            .put("linked", true)
            .put("username", if (device.friend && device.friendName.isNotEmpty()) device.friendName else account.username)
            .put("remaining_gb", if (limit != null) minOf(limit, remaining) else remaining)
            .put("total_gb", limit ?: (if (paidUntil == null) 0.0 else account.totalGb))
            .put("expires_at", paidUntil?.toString() ?: JSONObject.NULL)
            .put("uuid", device.uuid)
            .put("is_friend_device", device.friend)
            .put("owner_user_id", account.id))
    }

    // The identity is the provider's "user_id" field if sent, else all provider fields together.
    private fun authFinalize(provider: String, id: String, body: JSONObject): Reply {
        if (id.isBlank() || body.optString("attempt_id").isBlank()) return json(400, error("bad_request"))
        val fields = body.keys().asSequence().filter { it !in setOf("device", "attempt_id", "name") }.sorted().toList()
        if (fields.isEmpty()) return json(400, error("no_credentials"))
        val identity = provider + ":" + (body.optString("user_id").ifBlank { fields.joinToString("&") { "$it=${body.opt(it)}" } })
        val account = accounts.firstOrNull { identity in it.identities } ?: newAccount(body.optString("name").ifBlank { "$provider-user-${accounts.size + 1}" })
        account.identities.add(identity)
        bind(deviceOf(id), account)
        return json(200, JSONObject().put("ok", true).put("owner_user_id", account.id).put("name", account.username))
    }

    private fun tvLink(code: String, caller: String): Reply {
        val account = devices[caller]?.account ?: return json(403, error("not_linked"))
        val invite = tvCodes[code] ?: return json(404, error("unknown_code"))
        if (invite.usedBy != null) return json(410, error("code_used"))
        invite.usedBy = caller
        val tv = deviceOf(checkNotNull(invite.device))
        bind(tv, account)
        return json(200, JSONObject().put("ok", true).put("device_id", tv.number))
    }

    private fun subscription(tokenId: String, caller: String): Reply {
        val invite = friendInvites[tokenId] ?: return text(404, "unknown code")
        if (caller.isBlank()) return text(400, "no device")
        val device = deviceOf(caller)
        if (device.blocked) return text(403, "device blocked")
        val used = invite.usedBy
        if (used != null && used != caller) return text(410, "link used")
        if (used == null) {
            invite.usedBy = caller
            bind(device, checkNotNull(invite.account))
            device.friend = true
            device.friendPending = true
        }
        val lines = servers.filter { it.transport == "reality" }.joinToString("\n") {
            "vless://${device.uuid}@127.0.0.1:${it.port}?encryption=none&security=reality&sni=localhost&fp=chrome" +
                "&pbk=$realityPbk&sid=$realitySid&type=tcp#" + URLEncoder.encode(it.name, "UTF-8")
        }
        return text(200, lines)
    }

    private fun friendPending(id: String): Reply {
        val account = devices[id]?.account ?: return json(200, JSONObject().put("pending", false))
        val pending = devices.values.firstOrNull { it.account === account && it.friend && it.friendPending }
            ?: return json(200, JSONObject().put("pending", false))
        return json(200, JSONObject().put("pending", true).put("device_id", pending.number).put("model", pending.model))
    }

    private fun ownedFriend(owner: String, number: Int): Device? {
        val account = devices[owner]?.account ?: return null
        return devices.values.firstOrNull { it.number == number && it.account === account && it.friend }
    }

    private fun friendSetup(owner: String, body: JSONObject): Reply {
        if (devices[owner]?.account == null) return json(403, error("not_linked"))
        val friend = ownedFriend(owner, body.optInt("friend_device_id", -1)) ?: return json(404, error("unknown_device"))
        friend.friendName = body.optString("name").trim()
        friend.limitGb = body.optDouble("limit_gb").takeIf { !it.isNaN() && it > 0 }
        friend.friendPending = false
        return json(200, JSONObject().put("ok", true))
    }

    private fun block(owner: String, body: JSONObject): Reply {
        if (devices[owner]?.account == null) return json(403, error("not_linked"))
        val friend = ownedFriend(owner, body.optInt("device_id", -1)) ?: return json(404, error("unknown_device"))
        friend.blocked = body.optBoolean("blocked")
        return json(200, JSONObject().put("ok", true).put("blocked", friend.blocked))
    }

    private fun unlink(id: String): Reply {
        val device = devices[id]?.takeIf { it.account != null } ?: return json(404, error("not_linked"))
        device.account = null
        device.uuid = ""
        device.friend = false
        device.friendPending = false
        device.friendName = ""
        device.limitGb = null
        return json(200, JSONObject().put("ok", true))
    }

    private fun invite(id: String): Reply {
        val account = devices[id]?.account ?: return json(200, JSONObject().put("linked", false))
        return json(200, JSONObject()
            .put("linked", true)
            .put("status", "ready")
            .put("ref_code", account.refCode)
            .put("page_url", "$baseUrl/r/${account.refCode}")
            .put("install_url", "$baseUrl/r/${account.refCode}/install")
            .put("apk_url", "$baseUrl/update/vpnr.apk"))
    }

    // A referral counts as a success once the referred device is linked; each success is worth
    // 7 days and 10 GB of bonus (reported only, never applied to the subscription).
    private fun referralStats(id: String): Reply {
        val account = devices[id]?.account
            ?: return json(200, JSONObject().put("linked", false))
        val referred = devices.values.filter { it.referredBy == account.refCode }
        val success = referred.count { it.account != null }
        return json(200, JSONObject()
            .put("linked", true)
            .put("referral_link", "$baseUrl/r/${account.refCode}")
            .put("referrals_total", referred.size)
            .put("referrals_success", success)
            .put("bonus_gb", success * 10)
            .put("bonus_days", success * 7))
    }

    private fun refHint(id: String, code: String): Reply {
        if (id.isBlank() || code.isEmpty()) return json(400, error("bad_request"))
        if (accounts.none { it.refCode == code }) return json(200, JSONObject().put("ok", false).put("reason", "unknown_code"))
        val device = deviceOf(id)
        if (device.referredBy == null) device.referredBy = code
        return json(200, JSONObject().put("ok", true))
    }

    private fun payCreate(id: String, sku: String): Reply {
        if (id.isBlank()) return json(400, error("no_device"))
        val tariff = tariffs.firstOrNull { it.sku == sku } ?: return json(200, JSONObject().put("ok", false).put("error", "unknown_sku"))
        val payment = Payment(UUID.randomUUID().toString(), id, tariff)
        payments[payment.id] = payment
        return json(200, JSONObject().put("ok", true).put("payment_id", payment.id).put("confirmation_url", "$baseUrl/pay/${payment.id}"))
    }

    // The confirmation page only shows the payment; nothing here marks it paid.
    private fun paymentPage(id: String): Reply {
        val payment = payments[id] ?: return text(404, "unknown payment")
        val html = "<html><body><h1>${payment.tariff.title}: ${payment.tariff.price} ₽</h1>" +
            "<p>Платёж ${payment.id} для устройства ${payment.device} ожидает оплаты.</p></body></html>"
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    private fun inbox(id: String): Reply {
        if (id.isBlank()) return json(400, error("no_device"))
        val device = deviceOf(id)
        val list = JSONArray()
        for (m in messages) {
            val state = stateOf(device, m.id)
            list.put(JSONObject()
                .put("id", m.id).put("title", m.title).put("body", m.body)
                .put("url", m.url ?: JSONObject.NULL).put("url_label", m.urlLabel ?: JSONObject.NULL)
                .put("severity", m.severity).put("display", m.display).put("buttons", m.buttons)
                .put("snooze_days", m.snoozeDays).put("priority", m.priority).put("state", state)
                .put("snooze_until", if (state == "snoozed") device.snoozedUntil[m.id].toString() else JSONObject.NULL)
                .put("show_popup", m.showPopup).put("created_at", m.createdAt.toString()))
        }
        return json(200, JSONObject().put("messages", list))
    }

    private fun ack(id: String, body: JSONObject): Reply {
        val action = body.optString("action")
        val rank = STATES.indexOf(action)
        if (id.isBlank() || rank < 1) return json(400, error("bad_request"))
        val message = messages.firstOrNull { it.id == body.optInt("message_id", -1) } ?: return json(404, error("unknown_message"))
        val device = deviceOf(id)
        // The state only moves up new < read < snoozed < dismissed, as on the app's side.
        if (rank >= STATES.indexOf(stateOf(device, message.id))) {
            device.messageStates[message.id] = action
            if (action == "snoozed") device.snoozedUntil[message.id] = Instant.now().plus(message.snoozeDays.toLong(), ChronoUnit.DAYS)
        }
        return json(200, JSONObject().put("ok", true).put("state", stateOf(device, message.id)))
    }

    // A snooze that has run out makes the message new again.
    private fun stateOf(device: Device, id: Int): String {
        val until = device.snoozedUntil[id]
        return device.messageStates[id]?.takeUnless { it == "snoozed" && until != null && !until.isAfter(Instant.now()) } ?: "new"
    }

    // upload_id must be a UUID and payload_sha256 the SHA-256 hex of the body; over 5 MiB is 413.
    private fun upload(kind: String, query: Map<String, String>, exchange: HttpExchange): Reply {
        val bytes = exchange.requestBody.readNBytes(MAX_UPLOAD + 1)
        if (bytes.size > MAX_UPLOAD) return json(413, error("too_large"))
        val uploadId = query["upload_id"].orEmpty()
        val claimed = query["payload_sha256"].orEmpty()
        if (runCatching { UUID.fromString(uploadId) }.isFailure || bytes.isEmpty()) return json(400, error("bad_request"))
        val actual = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
        if (!actual.equals(claimed, ignoreCase = true)) return json(400, error("sha256_mismatch"))
        if (kind == "ticket" && runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()?.optString("message").isNullOrBlank()) {
            return json(400, error("bad_ticket"))
        }
        val previous = uploads[uploadId]
        if (previous != null && previous != actual) return json(409, error("upload_id_conflict"))
        uploads[uploadId] = actual
        return json(200, JSONObject().put("ok", true).put("stored", true).put("upload_id", uploadId).put("sha256", claimed))
    }

    private fun manifest(): JSONObject = JSONObject()
        .put("version", version)
        .put("min_version", minVersion)
        .put("changelog", changelog)
        .put("apk_url", "$baseUrl/update/vpnr.apk")
        .put("apk_size", apk.size)
        .put("apk_sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
        .put("published_at", publishedAt.toString())

    private fun vpnServers(): JSONArray = JSONArray(servers.filter { it.transport == "reality" && it.type == "vpn" }.map {
        JSONObject().put("name", it.name).put("host", "127.0.0.1").put("port", it.port)
            .put("sni", "localhost").put("pbk", realityPbk).put("sid", realitySid)
    })

    private fun configJson(): JSONObject {
        val appServers = JSONArray(servers.map { s ->
            val entry = JSONObject().put("uid", s.uid).put("name", s.name).put("host", "127.0.0.1").put("ip", "127.0.0.1")
                .put("port", s.port).put("transport", s.transport).put("type", s.type).put("sni", "localhost")
                .put("apps", JSONArray().put("vpnr")).put("allow_insecure", true).put("personal_auth", false)
            when (s.transport) {
                "reality" -> entry.put("security", "reality").put("pbk", realityPbk).put("sid", realitySid)
                "xhttp" -> entry.put("security", "tls").put("path", "/xhttp").put("mode", "packet-up").put("extra", JSONObject())
                else -> entry.put("hy_password", hyPassword)
            }
        })
        return JSONObject()
            .put("xhttp", JSONObject().put("domain", "localhost").put("port", xhttpPort).put("path", "/xhttp")
                .put("sni", "localhost").put("ip", "127.0.0.1"))
            .put("app_servers", appServers)
            .put("submarine_servers", JSONArray().put(JSONObject().put("uid", "sub-1").put("name", "Подводная лодка 1")
                .put("autoselect", true).put("type", "submarine").put("domain", "submarine.localhost")
                .put("forced_ip", "127.0.0.1").put("h3", false)))
            .put("autoselect_cascade", JSONArray(listOf("hysteria", "reality", "submarine_h2", "mobile")))
            .put("submarine_obfs", JSONObject())
            .put("submarine_pin_ip", "")
            .put("submarine_pin_host", "")
            .put("whitelist_apps", JSONArray())
            .put("whitelist_domains", JSONArray())
            .put("whitelist_enabled_default", false)
            .put("engine_env_bridge", false)
    }

    // AES/GCM/NoPadding, key = SHA-256("vpnr-config-v2"), Base64(12-byte IV || ciphertext+tag).
    private fun encrypt(plain: String): String {
        val key = MessageDigest.getInstance("SHA-256").digest(CONFIG_KEY.toByteArray(Charsets.UTF_8))
        val iv = randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    private fun deviceOf(id: String): Device = devices.getOrPut(id) { Device(devices.size + 1) }

    private fun newAccount(username: String): Account =
        Account(accounts.size + 1L, username, randomBytes(8).joinToString("") { REF_ALPHABET[(it.toInt() and 0xff) % REF_ALPHABET.length].toString() }).also { accounts.add(it) }

    private fun bind(device: Device, account: Account) {
        if (device.account !== account) {
            device.friend = false
            device.friendPending = false
            device.limitGb = null
        }
        device.account = account
        if (device.uuid.isEmpty()) device.uuid = UUID.randomUUID().toString()
    }

    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }

    private fun json(code: Int, body: JSONObject) = Reply(code, body.toString().toByteArray(), "application/json")

    private fun text(code: Int, body: String) = Reply(code, body.toByteArray(), "text/plain; charset=utf-8")

    private fun error(code: String) = JSONObject().put("ok", false).put("error", code)

    companion object {
        private const val CONFIG_KEY = "vpnr-config-v2"
        private const val MAX_UPLOAD = 5 * 1024 * 1024
        private val STATES = listOf("new", "read", "snoozed", "dismissed")

        /** Referral codes use the letters the app's attribution accepts. */
        private const val REF_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

        fun start(port: Int = 0): BackendStandIn {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
            server.executor = executor
            return BackendStandIn(server, executor).also { server.start() }
        }

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }

        // A small zip standing for the APK; its manifest entry names the version. As in a signed APK, an APK Signing
        // Block sits before the central directory: one v2 pair (id 0x7109871a) holding the SHA-256 of the entries
        // where a signature would be.
        private fun buildApk(version: Int): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("package=com.soltanex versionCode=$version\n".toByteArray())
                zip.closeEntry()
            }
            val zip = out.toByteArray()
            val cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(zip.size - 22 + 16)
            val value = MessageDigest.getInstance("SHA-256").digest(zip.copyOf(cd))
            val pairLen = 4L + value.size
            val blockSize = 8 + pairLen + 8 + 16
            val block = ByteBuffer.allocate((8 + blockSize).toInt()).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(blockSize).putLong(pairLen).putInt(0x7109871a).put(value)
                .putLong(blockSize).put("APK Sig Block 42".toByteArray()).array()
            val apk = zip.copyOf(cd) + block + zip.copyOfRange(cd, zip.size)
            ByteBuffer.wrap(apk).order(ByteOrder.LITTLE_ENDIAN).putInt(apk.size - 22 + 16, cd + block.size)
            return apk
        }
    }
}
