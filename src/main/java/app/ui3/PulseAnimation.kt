/*
 * Effect body that plays a one-off pulse in two passes. A run with a positive trigger only sets
 * the animating flag and snaps the scale to 0. A later run with a trigger of 0 or below plays the
 * animation, but only if the flag is set and animations are enabled.
 */
package app.ui3

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PulseAnimation(
    val trigger: Int,
    val scale: Animatable<Float, AnimationVector1D>,
    val animating: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (trigger > 0) {
            animating.value = true
            scale.snapTo(0.0f)
            return
        }
        if (!animating.value || ScreenState.animationsDisabled.value) {
            return
        }
        // Shrink first, then spring back to full size
        scale.animateTo(0.6f, tween(500, easing = FastOutSlowInEasing))
        scale.animateTo(1.0f, tween(130, easing = LinearOutSlowInEasing))
        // The flag is cleared only once both steps have finished.
        animating.value = false
    }
}
