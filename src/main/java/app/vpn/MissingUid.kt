/*
 * App state carrying only a uid, printed as Missing.
 */
package app.vpn

data class MissingUid(val uid: String) : AppState() {
    override fun toString(): String = "Missing(uid=$uid)"
}
