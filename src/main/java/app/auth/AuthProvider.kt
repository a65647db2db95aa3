package app.auth

/** The sign-in service an account was linked through; key is "vk" or "google". */
data class AuthProvider(val key: String)
