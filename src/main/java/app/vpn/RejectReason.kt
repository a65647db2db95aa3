package app.vpn

/** ProtocolUtils' name for the reasons an XHTTP server is refused (the first seven entries). */
typealias XhttpBlockReason = RejectReason

/**
 * Why a server profile is refused. logDualRejected picks its labels by ordinal: the seven XHTTP
 * reasons come first, the six dual-config reasons are ordinals 7 to 12, the general ones follow.
 */
enum class RejectReason {
    NOT_FOUND,
    NOT_XHTTP,
    INVALID_ENDPOINT,
    INVALID_PATH,
    NO_TLS_IDENTITY,
    UNKNOWN_SECURITY,
    NO_REALITY_KEY,
    INVALID_UPLOAD,
    INVALID_VERSION,
    INVALID_DOWNLOAD,
    SAME_IP,
    INVALID_DUAL_PATH,
    INVALID_MIN_POST_INTERVAL,
    INVALID_METADATA,
    INVALID_LEGACY,
    TYPE_CONFLICT,
}
