/*
 * Handles an activity result by kind. Kind 3 expects a NeonActivity payload: if it holds a pending
 * connect, its request time is stamped, MainActivity is started with the NEON_CONNECT action, and
 * the pending connect is cleared. Any other kind expects a State that holds a function, and calls
 * that function with the result.
 */
package app.connect

import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import androidx.compose.runtime.State

import com.soltanex.MainActivity
import com.soltanex.neon.NeonActivity

// Shared callback class: kind selects the behaviour, payload is the captured value.
class ConnectAction(@JvmField val kind: Int, @JvmField val payload: Any?) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        when (kind) {
            3 -> {
                val activity = payload as NeonActivity
                result as ActivityResult
                // With no pending connect, the result is ignored, so a repeat result after
                // clearing starts nothing.
                val pending = activity.pendingConnect ?: return
                pending.requestedAt.value = System.currentTimeMillis()
                val intent = Intent(activity, MainActivity::class.java)
                    .setAction("com.soltanex.NEON_CONNECT")
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                activity.startActivity(intent)
                activity.pendingConnect = null
            }
            else -> {
                val callback = payload as State<*>
                val v = callback.value as (Any?) -> Any?
                v.invoke(result)
            }
        }
    }
}
