package app.ui3

import app.vpn.ProbeResult
import app.vpn.Verdict

val TRANSPORTS = setOf("xhttp")

/** The dead-server alert's generation check and server key, and the verdict on a health probe. */
object ProbeClassifier {

    /** Maps a probe result onto [Verdict]: local-plane failures are LOCAL_PLANE_DOWN, server-side failures are
     * SERVER_SUSPECT, anything else is SKIP. */
    fun classify(result: ProbeResult?): Verdict {
        if (result == null) return Verdict.SKIP
        // success is checked before kind, so a successful result is HEALTHY whatever its kind.
        if (result.success) return Verdict.HEALTHY
        return when (result.kind) {
            "socks_connect", "config", "socks_greeting", "socks_auth" -> Verdict.LOCAL_PLANE_DOWN
            "tls", "http" -> Verdict.SERVER_SUSPECT
            // Exceptions are told apart by the class name before the first ':'.
            "exception" -> when (val exceptionName = result.detail.substringBefore(':').trim()) {
                "ConnectException" -> Verdict.LOCAL_PLANE_DOWN
                "SocketTimeoutException" -> Verdict.SERVER_SUSPECT
                else -> if (exceptionName.startsWith("SSL")) Verdict.SERVER_SUSPECT else Verdict.SKIP
            }
            else -> Verdict.SKIP
        }
    }

    /** True only when the alert belongs to the current, valid generation. */
    fun matchesGeneration(alert: DeadServerAlert, currentGeneration: Long): Boolean =
        currentGeneration >= 0 && alert.generation == currentGeneration

    // The profile key wins. The headless key is used only when the profile key is blank after
    // trimming, so a whitespace-only profile key also falls back.
    fun resolveKey(profileServerKey: String, headlessKey: String): String =
        profileServerKey.trim().ifEmpty { headlessKey.trim() }

}
