package app.auth

/** The sign-in service an account was linked through ("vk" or "google"). */
data class AuthProvider(val method: String)
