package app.vpn

/** Why a VK or Google sign-in ended before the backend's finalize; each kind is the AuthStatus of the same name. */
enum class AuthFailureKind { CANCELLED, SDK_ERROR, NO_CREDENTIAL, PROVIDER_UNAVAILABLE, PARSE_ERROR }

data class AuthFailure(val kind: AuthFailureKind)
