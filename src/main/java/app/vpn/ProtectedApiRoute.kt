package app.vpn

/** One way to the backend: its label (as the logs and the send-logs screen show it) and its base URL. */
data class ProtectedApiRoute(val label: String, val baseUrl: String)
