/*
 * Font families by role; main and regular both use the platform default.
 */
package app.theme

import androidx.compose.ui.text.font.FontFamily

object AppFonts {
    val main = FontFamily.Default
    val regular = FontFamily.Default
    val heading = FontFamily.SansSerif
    val mono = FontFamily.Monospace
}
