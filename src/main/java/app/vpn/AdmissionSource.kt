package app.vpn

/** Who started the VPN session: the service itself (auto-start, restore) or the activity (the user). */
enum class AdmissionSource {
    SERVICE,
    ACTIVITY;

    /** The name in log lines and in start intents ("service", "activity"). */
    fun label(): String = name.lowercase()
}
