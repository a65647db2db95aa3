package app.vpn

/**
 * The state that brings the VPN back after a self-update (the update_restore_* prefs), read and
 * written as one ReconnectState.
 */
class ConfigStore {
    fun current(): ReconnectState? {
        val p = AppPrefs.prefs
        if (!p.contains("update_restore_session")) return null
        return ReconnectState(
            p.getInt("update_restore_session", 0), p.getInt("update_restore_from", 0),
            p.getInt("update_restore_target", 0), p.getInt("update_restore_pid", 0),
            p.getBoolean("update_restore_vpn", false),
        )
    }

    /** Stores [state], or clears it for null; false when the write failed. */
    fun write(state: ReconnectState?): Boolean {
        val editor = AppPrefs.prefs.edit()
        if (state == null) {
            editor.remove("update_restore_session").remove("update_restore_from").remove("update_restore_target")
                .remove("update_restore_pid").putBoolean("update_restore_vpn", false)
        } else {
            editor.putInt("update_restore_session", state.session).putInt("update_restore_from", state.fromVersion)
                .putInt("update_restore_target", state.targetVersion).putInt("update_restore_pid", state.dispatchPid)
                .putBoolean("update_restore_vpn", state.wanted)
        }
        return editor.commit()
    }

    fun restore(state: ReconnectState?): Boolean = write(state)

    fun replace(state: ReconnectState) {
        write(state)
    }

    companion object {
        private val KEYS = listOf("update_restore_session", "update_restore_from", "update_restore_target", "update_restore_pid", "update_restore_vpn")

        /** A stored state is valid only when every one of its keys was written. */
        fun isValid(): Boolean = KEYS.all { AppPrefs.prefs.contains(it) }

        /** Restoring the VPN after an update follows the user's auto-start opt-in. */
        fun isRestoreEnabled(): Boolean = AppPrefs.isVpnAutoStartOnBoot

        /** A value as one log token: blanks, '=' and line breaks become '_'. */
        fun escapeLogValue(value: String): String = value.replace(Regex("[\\s=]"), "_")
    }
}
