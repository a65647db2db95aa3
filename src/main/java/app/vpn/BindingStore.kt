package app.vpn

/** Keeps the encrypted text of the last accepted config, which the next launch parses when the backend can't be reached. */
class BindingStore {
    /** False when the write failed; the config is then not taken. */
    fun commit(encrypted: String, accepted: AcceptedConfig): Boolean {
        val ok = AppPrefs.prefs.edit().putString("encrypted_config_cache", encrypted).commit()
        DebugLogger.logInfo("CONFIG_CACHE action=store ok=$ok hash=${accepted.configSha256.take(12)} route=${accepted.route}")
        return ok
    }
}
