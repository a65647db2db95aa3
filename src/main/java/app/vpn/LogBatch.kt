package app.vpn

/** Counts of one outbox run: packets sent, selected, still on disk afterwards, and failed or rejected. */
data class LogBatch(val sent: Int, val selected: Int, val remaining: Int, val failed: Int)
