package app.vpn

/**
 * Route outcome for an app server, with its uid. As a distinct data class, it never equals a Pseudo.
 */
data class Resolved(val uid: String) : AppState()
