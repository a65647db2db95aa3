package app.vpn

/** What a link-status check found. */
enum class LinkOutcome { LINKED, UNLINKED, INVALID_RESPONSE, TRANSPORT_FAILED }
