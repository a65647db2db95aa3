package app.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

object Theme {
    private val darkScheme = darkColorScheme(
        primary = Palette.primary,
        onPrimary = Palette.background,
        secondary = Palette.secondary,
        tertiary = Palette.tertiary,
        background = Palette.background,
        onBackground = Palette.text,
        surface = Palette.surface,
        onSurface = Palette.onSurface,
        outline = Palette.outline,
        error = Palette.danger,
    )
    private val lightScheme = lightColorScheme(
        primary = Palette.primary,
        secondary = Palette.secondary,
        tertiary = Palette.tertiary,
    )

    /** Material theme of the Compose screens. The palette's text colours are made for [darkTheme]. */
    @JvmStatic
    @Composable
    fun AppTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
        MaterialTheme(colorScheme = if (darkTheme) darkScheme else lightScheme, content = content)
    }
}
