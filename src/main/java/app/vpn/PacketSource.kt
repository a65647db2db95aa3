package app.vpn

/** What a diagnostic packet is: its upload path on the backend and its content type (label). */
enum class PacketSource(val path: String, val label: String) {
    LOGS("/api/apk/logs", "text/plain; charset=utf-8"),
    TICKET("/api/apk/ticket", "application/json"),
}
