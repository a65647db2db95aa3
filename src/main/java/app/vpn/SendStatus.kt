package app.vpn

/** What the log-send screen shows: whether sending is done, and the text. */
data class SendStatus(val done: Boolean, val text: String)
