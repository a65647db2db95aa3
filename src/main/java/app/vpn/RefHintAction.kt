package app.vpn

/** What ProtocolUtils.decideRefHint decides for the referral hint; label is its log form. */
enum class RefHintAction {
    SEND,
    SKIP_ACKED,
    SKIP_TERMINAL,
    SKIP_BACKOFF,
    SKIP_INVALID,
    SKIP_ABSENT;

    val label: String get() = name.lowercase()
}
