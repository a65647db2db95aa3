package app.vpn

import app.ui3.PendingUpdate

/**
 * Where a staged update is offered ([shown] is its log label): a dialog, or only the banner while
 * the user snoozed this version with "later" (pending_update_snoozed_*); a forced update always
 * gets the dialog.
 */
enum class UpdateSurface(val shown: String) {
    NONE("none"),
    BANNER("banner"),
    DIALOG("dialog");

    companion object {
        fun of(update: PendingUpdate?, now: Long = System.currentTimeMillis()): UpdateSurface = when {
            update == null -> NONE
            update.forced -> DIALOG
            AppPrefs.prefs.getInt("pending_update_snoozed_version", 0) == update.version &&
                now < AppPrefs.prefs.getLong("pending_update_snoozed_until", 0L) -> BANNER
            else -> DIALOG
        }
    }
}
