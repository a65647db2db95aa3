package app.vpn

import androidx.core.content.ContextCompat
import com.soltanex.MainActivity

internal class MessageRunnable(
    private val activity: MainActivity,
    private val pulseIterations: Boolean,
    private val turnSec: Boolean,
) : java.lang.Runnable {
    override fun run() {
        val a = activity
        val turns = pulseIterations
        val seconds = turnSec
        // pulseIterations wins over turnSec; with neither set the third color resource applies.
        val color = when {
            turns -> ContextCompat.getColor(a, 2131034188)
            seconds -> ContextCompat.getColor(a, 2131034187)
            else -> ContextCompat.getColor(a, 2131034969)
        }
        a.vpnrLetters.setTextColor(color)
    }
}
