package app.vpn

/** Ids of a new session (ProtocolUtils.newSessionIds): creation time, index, user id and secret. */
data class SessionIds(val createdAtMs: Long, val index: Int, val userId: String, val secret: String)
