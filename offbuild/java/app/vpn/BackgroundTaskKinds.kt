package app.vpn

import android.content.Intent
import android.content.IntentSender
import android.os.ParcelFileDescriptor
import com.soltanex.MyVpnService

// The kinds of BackgroundTask whose names no file in the build defines: MyVpnService.runTunnel (kind 2) and the
// androidx ActivityResultRegistry internals c.j, g.a_2, f.d_2, s2.a_2 (kinds 4, 5 and the rest). BackgroundTask's else
// branch throws for them.
internal fun BackgroundTask.runWaiting() {
    when (kind) {
        2 -> MyVpnService.runTunnel(first as MyVpnService, second as ParcelFileDescriptor, number)
        4 -> {
            val registry = first as c.j
            val requestCode = number
            val value = (second as g.a_2).a
            // With no callback the value is parked in f_3; otherwise the callback runs only if
            // the key was still in d, so at most once per key.
            val key = registry.a.get(requestCode) as String?
            if (key != null) {
                val entry = registry.e.get(key) as f.d_2?
                val callback = entry?.a
                if (callback == null) {
                    registry.g.remove(key)
                    registry.f_3.put(key, value)
                } else if (registry.d.remove(key)) {
                    callback.c(value)
                }
            }
        }
        5 -> {
            val registry = first as c.j
            val exception = second as IntentSender.SendIntentException
            registry.a(
                number, 0,
                Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception),
            )
        }
        else -> {
            // Every kind outside 0 to 5 lands here.
            val holder = first as s2.a_2
            holder.b.l(number, second)
        }
    }
}
