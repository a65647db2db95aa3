/*
 * Draw callback that paints a dashed outline whose stroke scales with the canvas and whose radius
 * scales with the given size.
 */
package app.ui3

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class ArcCanvasDraw(
    private val inset: Float,
    private val brush: Brush,
    private val size: Float
) : Function1<DrawScope, Unit> {
    override fun invoke(draw: DrawScope) {
        val drawScope = draw
        // Stroke is 17% of the shorter canvas side and radius 85% of size, so a 200×100 canvas
        // with size 40 gives 17 and 34.
        val width = drawScope.size.minDimension * 0.17f
        ScreenComposables.drawDashedOutline(
            drawScope,
            this.inset,
            this.brush,
            strokeWidth = width,
            radius = size * 0.85f
        )
    }
}
