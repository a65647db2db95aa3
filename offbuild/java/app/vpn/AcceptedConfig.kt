package app.vpn

internal data class AcceptedConfig(
    val snapshot: ConfigSnapshot,
    val source: String,
    val route: String,
    val acceptedAt: Long,
    val configSha256: String = snapshot.configSha256,
    val quarantinedItems: List<String> = snapshot.quarantinedItems
)
