/*
 * Packs four untyped arguments into a Runnable for later execution. Each argument is cast back to
 * its expected type only inside run, so a mismatched kind or argument throws ClassCastException
 * when the task runs rather than when it is built.
 */
package app.vpn

import android.content.Context
import com.soltanex.MyVpnService

/** Runs the engine process watch (kind 0) or a context dispatch (any other kind). */
internal class DeferredTask(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            MyVpnService.watchEngineProcess(
                first as Process, second as EngineConfig,
                third as MyVpnService, fourth as SocksSession
            )
        } else {
            val context = first as Context
            LogContext.dispatch(
                context,
                second as Function2<*, *, *>,
                CallbackAdapter(third as MarqueeData, fourth as Function0<*>, context, 4)
            )
        }
    }
}
