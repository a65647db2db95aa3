package app.vpn

import com.soltanex.MyVpnService

/**
 * Persists the pre-install restore state (session, source and target version,
 * whether the VPN should come back) and returns whether the commit succeeded.
 */
internal class SaveUpdateRestoreState(
    val sessionId: Int,
    val targetVersion: Int,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val vpnWasOn = MyVpnService.isRunning && AppPrefs.vpnUserWantsOn
        // The VPN is restored only if the service was running, the user wanted it on, and restore
        // is enabled. The stored pid is reset to 0.
        return synchronized(AppPrefs.lock) {
            val restoreVpn = vpnWasOn && ConfigStore.isRestoreEnabled()
            val editor = AppPrefs.prefs.edit()
            editor.putInt("update_restore_session", sessionId)
                .putInt("update_restore_from", 391)
                .putInt("update_restore_target", targetVersion)
                .putBoolean("update_restore_vpn", restoreVpn)
                .putInt("update_restore_pid", 0)
            // commit() writes synchronously. A false return makes the caller abort the install.
            editor.commit()
        }
    }
}
