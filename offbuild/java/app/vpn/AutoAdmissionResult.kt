/*
 * Holds an admission decision with its optional scoped key, source and reason.
 */
package app.vpn

data class AutoAdmissionResult(@JvmField val admission: Admission, @JvmField val token: ScopedKey?, @JvmField val source: String, @JvmField val reason: String)
