package app.vpn

/** ProtocolUtils' name for the status of a finalize response. */
typealias FinalizeStatus = AuthStatus

/**
 * How an account-link attempt ended. AuthCallbackTask picks its message by ordinal, so the order
 * is fixed.
 */
enum class AuthStatus {
    SUCCESS,
    CANCELLED,
    SDK_ERROR,
    NO_CREDENTIAL,
    PROVIDER_UNAVAILABLE,
    PARSE_ERROR,
    FINALIZE_HTTP,
    NETWORK_ERROR,
    STORAGE_ERROR,
}
