/*
 * App state holding a uid together with its several matches.
 */
package app.vpn

data class AmbiguousMatch(val uid: String, val matches: List<String>) : AppState() {
    override fun toString(): String = "Ambiguous(uid=$uid, matches=$matches)"
}
