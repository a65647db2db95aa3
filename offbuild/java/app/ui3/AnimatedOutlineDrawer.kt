/*
 * Draws an outline whose stroke and alpha depend on kind, reading progress at each invoke so alpha
 * follows its current value.
 */
package app.ui3

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope

class AnimatedOutlineDrawer(
    private val fraction: Float,
    private val brush: Brush,
    private val progress: State<Float>,
    private val kind: Int,
) : Function1<DrawScope, Unit> {
    override fun invoke(d: DrawScope) = when (kind) {
        // Kind 0: stroke 17% of height, alpha 55% of progress; others use 14% and full progress.
        0 -> d.drawAnimatedOutline(fraction, brush, strokePx = d.size.height * .17f, alpha = progress.value * .55f)
        else -> d.drawAnimatedOutline(fraction, brush, strokePx = d.size.height * .14f, alpha = progress.value)
    }
}
