/*
 * An AppState carrying a uid; equality and hashing follow that uid.
 */
package app.vpn

data class UntypedSessionKey(val uid: String) : AppState()
