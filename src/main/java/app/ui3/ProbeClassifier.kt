package app.ui3

val TRANSPORTS = setOf("xhttp")

/** The dead-server alert's generation check and server key. */
object ProbeClassifier {

    /** True only when the alert belongs to the current, valid generation. */
    fun matchesGeneration(alert: DeadServerAlert, currentGeneration: Long): Boolean =
        currentGeneration >= 0 && alert.generation == currentGeneration

    // The profile key wins. The headless key is used only when the profile key is blank after
    // trimming, so a whitespace-only profile key also falls back.
    fun resolveKey(profileServerKey: String, headlessKey: String): String =
        profileServerKey.trim().ifEmpty { headlessKey.trim() }

}
