/*
 * A Runnable that sets the activity's vpnrLetters text color from the connected and connecting
 * flags fixed at construction, looking the color resource up again on each run.
 */
package app.vpn

import androidx.core.content.ContextCompat
import com.soltanex.MainActivity
import com.soltanex.R

internal class LettersColorRunnable(
    private val activity: MainActivity,
    private val connected: Boolean,
    private val connecting: Boolean,
) : java.lang.Runnable {
    override fun run() {
        // connected wins over connecting; with neither set the default color applies.
        val color = when {
            connected -> ContextCompat.getColor(activity, R.color.letters_pulse)
            connecting -> ContextCompat.getColor(activity, R.color.letters_turn)
            else -> ContextCompat.getColor(activity, R.color.letters_default)
        }
        // This changes a view, so the Runnable must run on the UI thread.
        activity.vpnrLetters.setTextColor(color)
    }
}
