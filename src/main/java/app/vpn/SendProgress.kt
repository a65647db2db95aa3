package app.vpn

/** Counts of a log send in progress: packets sent of total, still to send, and needing a fix. */
data class SendProgress(val sent: Int, val total: Int, val remaining: Int, val needsFix: Int)
