package app.vpn

/** A packet's delivery state, persisted in this field order: status, attempts made, earliest next attempt, the route that answered and why. */
data class RouteState(
    val status: DeliveryStatus = DeliveryStatus.QUEUED,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0L,
    val route: String = "",
    val reason: String = "",
)
