/*
 * A drawing callback that casts its argument to the draw scope and draws one of four shapes picked
 * by mode. Modes 0 and 1 call GlowDrawing.drawGlowCircle, mode 2 calls RingDrawing.drawRing, and
 * any other mode hands the same ring arguments to u0.c_2.x.
 */
package app.ui3

import app.theme.AppColors

class CanvasDrawer(
    val mode: Int,
    val value: Float,
) : h5.c_2 {
    override fun invoke(o: Any?): Any? {
        val scope = o as m0.d_2
        when (mode) {
            0 -> {
                // Mode 0 scales value by 0.6 before combining it with the highlight color, so
                // value 0.5 gives 0.3; mode 1 passes value unchanged.
                GlowDrawing.drawGlowCircle(scope, k0.x_2.b(AppColors.highlight, value * 0.6f), j0.f_2.c(scope.d()))
            }
            1 -> {
                GlowDrawing.drawGlowCircle(scope, k0.x_2.b(AppColors.highlight, value), j0.f_2.c(scope.d()))
            }
            2 -> {
                val color = k0.s_2.d(4294115327L)
                val strokeWidth = j0.f_2.b(scope.d()) * 0.055f
                RingDrawing.drawRing(scope, value, null, color, strokeWidth, 0.0f, 18)
            }
            else -> {
                val color = k0.s_2.d(4294115327L)
                val strokeWidth = j0.f_2.b(scope.d()) * 0.055f
                u0.c_2.x(scope, value, null, color, strokeWidth, 0.0f, 18)
            }
        }
        return Unit
    }
}
