package app.vpn

/** How an update is installed (ProtocolUtils.decideInstallMode); only SILENT commits in the background. */
enum class InstallDecision {
    SILENT,
    DIALOG_ONLY_SDK,
    DIALOG_ONLY_SOURCES,
    DIALOG_ONLY_REFUSED,
    DEFER_APP_VISIBLE,
    DEFER_IN_USE;

    val label: String get() = name.lowercase()
    val commit: Boolean get() = this == SILENT
}

/** The activity install's name for the decision (BackgroundTask 0). */
typealias InstallMode = InstallDecision
