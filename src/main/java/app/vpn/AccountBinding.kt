package app.vpn

import app.auth.AuthProvider

/** The account this device is linked to, kept in the app's prefs. */
internal object AccountBinding {
    /** Marks the device linked to [userId] under [name] through [provider]; false when the write failed. */
    fun register(provider: AuthProvider, userId: Long, name: String): Boolean = AppPrefs.prefs.edit()
        .putBoolean("is_linked", true)
        .putString("linked_username", name)
        .putLong("owner_user_id", userId)
        .putString("auth_provider", provider.method)
        .commit()
}
