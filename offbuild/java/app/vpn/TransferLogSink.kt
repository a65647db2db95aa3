package app.vpn

import com.soltanex.MyVpnService
import app.ui3.DeadServerRuntimeSnapshot
import app.ui3.ProbeClassifier

// The rest of TransferLogSink (src/main/java/app/vpn/TransferLogSink.kt). c and a are Compose's sRGB transfer
// functions and an easing that share the class (a4.y_2, l0.i_2, x.y_2); captureState, called by no one, needs
// MyVpnService.serviceInstance and currentHeadlessKey and VpnServiceHelper.
internal class TransferLogSink(private val kind: Int) {
    override fun c(value: Double): Double = when (kind) {
        // Transfer curves with a linear segment near zero; the input's sign is kept.
        16 -> {
            var a = if (value < 0.0) -value else value
            val divisor: Double
            // Below this threshold the curve is linear: −0.001 becomes −0.001 / 0.0774 ≈ −0.0129.
            if (a >= 0.0031308049535603718) {
                a = Math.pow(a, 0.4166666666666667) - 0.05213270142180095
                divisor = 0.9478672985781991
            } else {
                divisor = 0.07739938080495357
            }
            Math.copySign(a / divisor, value)
        }
        17 -> {
            val a = if (value < 0.0) -value else value
            Math.copySign(
                if (a >= 0.04045) Math.pow(0.9478672985781991 * a + 0.05213270142180095, 2.4)
                else a * 0.07739938080495357,
                value
            )
        }
        else -> value
    }

    /**
     * The identity; no kind changes a Float.
     */
    override fun a(value: Float): Float = value

    internal companion object {

        /**
         * Reads the running state, the runtime generation and the key owned by the
         * live service; any failure leaves the key empty.
         */
        internal fun captureState(): DeadServerRuntimeSnapshot {
            val framework = MyVpnService.isRunning
            // −1 marks a generation that could not be read.
            val generation = runCatching { VpnServiceHelper.getRuntimeGeneration() }.getOrDefault(-1L)
            var ownedKey = ""
            try {
                val svc = MyVpnService.serviceInstance
                if (svc != null) {
                    // A failed preference read still lets the service's own key resolve.
                    val selectedUid = try {
                        AppPrefs.getSelectedServerUid()
                    } catch (e: Exception) {
                        ""
                    }
                    ownedKey = ProbeClassifier.resolveKey(selectedUid, svc.currentHeadlessKey)
                }
            } catch (e: Throwable) {
            }
            return DeadServerRuntimeSnapshot(
                runtimeGeneration = generation,
                ownedKey = ownedKey,
                frameworkRunning = framework
            )
        }

    }
}
