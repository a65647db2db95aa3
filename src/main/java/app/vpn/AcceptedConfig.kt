/*
 * Records an accepted config snapshot with its source, route and time; the hash defaults from the
 * snapshot, with null becoming empty.
 */
package app.vpn

data class AcceptedConfig(
    val snapshot: ConfigSnapshot,
    val source: String,
    val route: String,
    val acceptedAt: Long,
    val configSha256: String = snapshot.configSha256.orEmpty(),
    val quarantinedItems: List<QuarantinedConfigItem> = snapshot.quarantinedItems
)
