/*
 * Runs one settings side effect chosen by kind, taking a single untyped argument whose expected
 * type depends on kind. Kind 0 stores the update-check flag asynchronously. Kind 1 stores the boot
 * auto-start flag synchronously under AppPrefs.lock and logs a failed write. Every other kind
 * treats the argument as a DrawScope and paints the background with three soft radial glows.
 * Passing the wrong argument type throws ClassCastException.
 */
package app.ui3

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import app.theme.Palette
import app.vpn.AppPrefs
import app.vpn.DebugLogger

class SettingsAction(
    val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p: Any?) {
        when (kind) {
        // apply() writes in the background and reports no failure.
        0 -> AppPrefs.prefs.edit().putBoolean("auto_update_check", p as Boolean).apply()
        1 -> {
            val enabled = p as Boolean
            // commit() blocks until written and returns success, so a failed write can be logged;
            // the lock serialises this with other code holding AppPrefs.lock.
            synchronized(AppPrefs.lock) {
                if (!AppPrefs.prefs.edit().putBoolean("vpn_auto_start_on_boot", enabled).commit()) {
                    DebugLogger.log("BOOT_RESTORE_OPT_IN_WRITE_FAILED value=" + (if (enabled) 1 else 0))
                }
            }
        }
        else -> {
            // Each glow is a full-size rect, so later layers blend over earlier ones. With a
            // 1000×2000 canvas the first is centred at (180, 100) with radius 850.
            val scope = p as DrawScope
            scope.drawRect(Palette.background)
            scope.drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Palette.accent.copy(alpha = 0.32f), Color.Transparent),
                    center = Offset(scope.size.width * 0.18f, scope.size.height * 0.05f),
                    radius = scope.size.width * 0.85f
                )
            )
            // Centred just past the right edge: at width 1000 that is x 1020, y 1240, radius 750.
            scope.drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Palette.accentSecondary.copy(alpha = 0.16f), Color.Transparent),
                    center = Offset(scope.size.width * 1.02f, scope.size.height * 0.62f),
                    radius = scope.size.width * 0.75f
                )
            )
            // Centred just off the left edge near the bottom: at 1000×2000 that is (-50, 1900),
            // radius 700.
            scope.drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Palette.accentTertiary.copy(alpha = 0.12f), Color.Transparent),
                    center = Offset(scope.size.width * -0.05f, scope.size.height * 0.95f),
                    radius = scope.size.width * 0.7f
                )
            )
        }
        }
    }
}
