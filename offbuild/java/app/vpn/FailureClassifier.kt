/*
 * Maps each ErrorKind onto a coarser FailureCategory, and holds top-level lists of lowercase text
 * fragments grouped by kind of failure: retry, cancel, auth reject, TLS and connect.
 */
package app.vpn

object FailureClassifier {

    /**
     * STALE_TOKEN and TEARDOWN_PENDING both count as CANCELLED, and any kind not named here falls
     * to LOCAL_READINESS.
     */
    fun classifyFailure(failure: ErrorKind): FailureCategory =
        when (failure) {
            ErrorKind.REMOTE_AUTH -> FailureCategory.REMOTE_AUTH
            ErrorKind.LOCAL_CORE ->
                FailureCategory.LOCAL_CORE
            ErrorKind.STALE_TOKEN,
            ErrorKind.TEARDOWN_PENDING -> FailureCategory.CANCELLED
            else -> FailureCategory.LOCAL_READINESS
        }
}

val socksRetryMarkers = listOf(
    "socks_port_timeout", "socks_session_generation",
    "tun_not_established", "tun_establish", "audio_canary_tun_mtu",
    "hev_gate_", "native_protection", "jni_linkage", "no_tun",
)

val cancelMarkers = listOf(
    "cancelled", "superseded", "torn_down", "interrupted",
    "teardown_pending", "stale_generation", "stale_token", "stale_episode",
)

/**
 * The plain "403" and "401" entries are HTTP status codes kept as text.
 */
val authRejectMarkers = listOf(
    "auth_rejected", "auth_reject", "unauthorized", "403", "401",
)

val tlsErrorMarkers = listOf(
    "tls_expired", "certificate has expired", "certificate_expired",
    "x509", "bad certificate", "tls_handshake",
)

val connectFailureMarkers = listOf(
    "handshake", "connection refused", "connection reset",
    "remote_timeout", "no route to host",
)
