package app.vpn

/**
 * Two servers are equal exactly when their snapshots are equal.
 */
data class SubmarineServer(val snapshot: SubmarineRuntimeSnapshot) {
    /** The cascade's view of the snapshot. */
    val config: SubmarineRuntimeSnapshot get() = snapshot
}

/** A Dual profile carries its endpoints' addresses, so nothing needs resolving. */
typealias DirectMode = DualConfig
