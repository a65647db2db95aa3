package app.ui3

import android.content.Context
import android.content.Intent
import app.vpn.AppPrefs
import com.soltanex.MainActivity

/**
 * A row of the link-method sheet: closes the sheet, marks a bind of [method] (0 Telegram, 1 VK, 2 Google,
 * 3 QR code) as pending, and brings up MainActivity with it (extra bind_method), where the sign-in flows run.
 */
class LinkMethodAction(private val context: Context, private val close: () -> Unit, private val method: Int) : () -> Unit {
    override fun invoke() {
        close()
        AppPrefs.prefs.edit().putBoolean("bind_pending", true)
            .putString("bind_pending_method", listOf("telegram", "vk", "google", "qr")[method])
            .putLong("bind_pending_started_at", System.currentTimeMillis()).apply()
        context.startActivity(Intent(context, MainActivity::class.java).putExtra("bind_method", method).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
    }
}
