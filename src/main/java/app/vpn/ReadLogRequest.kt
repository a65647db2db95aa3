package app.vpn

/** Which log a diagnostics read is for (0: the bounded upload). */
data class ReadLogRequest(val kind: Int)
