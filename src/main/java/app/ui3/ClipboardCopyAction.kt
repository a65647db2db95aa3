/*
 * Click handler that reads the link's value when it is invoked, not when it is built. Mode 0
 * passes the value to shareLink; any other mode copies it to the clipboard as plain text and shows
 * a short toast.
 */
package app.ui3

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ClipboardCopyAction(val context: Context, val link: MutableState<String>, val mode: Int) : () -> Unit {
    override fun invoke() {
        when (mode) {
            // share
            0 -> shareLink(context, link.value)
            // copy
            else -> { val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; clipboard.setPrimaryClip(ClipData.newPlainText("VPNR", link.value)); Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show() }
        }
    }
}
