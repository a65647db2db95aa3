package app.vpn

/** How a physical-network event relates to the last one; label is its log form. */
enum class PhysicalEventKind {
    INITIAL,
    DUPLICATE,
    IRRELEVANT,
    REAL_CHANGE,
    STALE;

    val label: String get() = name.lowercase()
}
