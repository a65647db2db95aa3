package app.connect

import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import app.runtime.RuntimeLambda
import app.runtime.StateHolder
import app.vpn.RuntimeStateHolder

import com.soltanex.MainActivity
import com.soltanex.neon.NeonActivity

// Shared callback class: kind selects the behaviour, payload is the captured value.
class ConnectAction(@JvmField val kind: Int, @JvmField val payload: Any?) : ActivityResultCallback<Any?> {

    override fun onActivityResult(o: Any?) {
        when (kind) {
            3 -> {
                val activity = payload as NeonActivity
                // The result is only type-checked; its code and data do not change what is
                // launched.
                o as ActivityResult
                // With no pending request nothing happens, and the field is cleared after
                // launching, so a repeated result starts nothing.
                val contract = activity.pendingConnect ?: return
                contract.requestedAt.value = System.currentTimeMillis()
                val intent = Intent(activity, MainActivity::class.java)
                    .setAction("com.soltanex.NEON_CONNECT")
                    .addFlags(0x10000)
                activity.startActivity(intent)
                activity.pendingConnect = null
            }
            else -> {
                // Other kinds expect the holder's value to be a one-argument function, which
                // receives the raw result.
                val callback = payload as StateHolder
                val v = callback.value as (Any?) -> Any?
                v.invoke(o)
            }
        }
    }

    // Unregisters the captured observer from the shared observer lists.
    fun run() {
        when (kind) {
            5 -> {
                val observer = payload as (Any?, Any?) -> Any?
                synchronized(RuntimeStateHolder.lock) {
                    // The list is replaced with a new collection under the shared lock rather than
                    // mutated in place.
                    RuntimeStateHolder.applyObservers = RuntimeStateHolder.applyObservers - observer
                }
            }
            else -> {
                val callback = payload as RuntimeLambda
                synchronized(RuntimeStateHolder.lock) {
                    RuntimeStateHolder.writeObservers = RuntimeStateHolder.writeObservers - callback
                }
                RuntimeStateHolder.advanceGlobal()
            }
        }
    }
}
