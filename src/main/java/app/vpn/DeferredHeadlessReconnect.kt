package app.vpn

/**
 * Headless reconnect request that was deferred, together with the episode bookkeeping
 * captured when it was parked.
 */
internal data class DeferredHeadlessReconnect(
    val reason: String,
    val retryFromEpisode: Long?,
    val retrySource: String,
    @Suppress("unused") val deferredAtMs: Long,
    val committedEpisodeAtPark: Long,
)
