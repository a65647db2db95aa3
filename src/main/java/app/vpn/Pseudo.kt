package app.vpn

/**
 * Route outcome for a submarine profile, with its uid. It never equals a Resolved that has the same uid.
 */
data class Pseudo(val uid: String) : AppState()
