package app.vpn

/**
 * Two servers are equal exactly when their snapshots are equal.
 */
data class SubmarineServer(val snapshot: SubmarineRuntimeSnapshot)
