package app.vpn

/**
 * ArmBase variant with a uid. It never equals a Resolved that has the same uid.
 */
data class Pseudo(val uid: String) : ArmBase()
