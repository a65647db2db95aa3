package app.vpn

/**
 * ArmBase variant with a uid. As a distinct data class, it never equals a Pseudo.
 */
data class Resolved(val uid: String) : ArmBase()
