package app.ui3

import app.vpn.ProbeResult

// The rest of ProbeClassifier (src/main/java/app/ui3/ProbeClassifier.kt): the probe verdict, waiting on the health
// probe's ProbeResult (ok, kind, message) and on Verdict's SKIP, HEALTHY, LOCAL_PLANE_DOWN and SERVER_SUSPECT.
/** Maps a probe result onto [Verdict]: local-plane failures are LOCAL_PLANE_DOWN, server-side failures are
 * SERVER_SUSPECT, anything else is SKIP. */
object ProbeClassifier {

    fun classify(result: ProbeResult?): Verdict {
        if (result == null) return Verdict.SKIP
        // ok is checked before kind, so a successful result is HEALTHY whatever its kind.
        if (result.ok) return Verdict.HEALTHY
        return when (result.kind) {
            "socks_connect", "config", "socks_greeting", "socks_auth" -> Verdict.LOCAL_PLANE_DOWN
            "tls", "http" -> Verdict.SERVER_SUSPECT
            // Exceptions are told apart by the class name before the first ':'.
            "exception" -> when (val exceptionName = result.message.substringBefore(':').trim()) {
                "ConnectException" -> Verdict.LOCAL_PLANE_DOWN
                "SocketTimeoutException" -> Verdict.SERVER_SUSPECT
                else -> if (exceptionName.startsWith("SSL")) Verdict.SERVER_SUSPECT else Verdict.SKIP
            }
            else -> Verdict.SKIP
        }
    }

}
