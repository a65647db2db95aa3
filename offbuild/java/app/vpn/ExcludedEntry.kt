/*
 * Pairs a uid with its ExclusionReason and prints them as Excluded(...).
 */
package app.vpn

data class ExcludedEntry(val uid: String, val reason: ExclusionReason) {
    override fun toString(): String = "Excluded(uid=$uid, reason=$reason)"
}
