package app.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark "neon" palette of the Compose screens: deep navy backgrounds, light text, cyan for the
 * normal/connected accent, amber for connecting/warning, rose for errors, grey for idle.
 */
object Palette {
    // Backgrounds
    val background = Color(0xFF0B1020)
    val surface = Color(0xFF141A2E)
    val sheetBackground = Color(0xFF10162A)
    val card = Color(0xFF161D33)
    val cardBackground = Color(0xFF161D33)
    val selectedBackground = Color(0xFF173044)
    val muted = Color(0xFF2A3350)

    // Lines
    val border = Color(0xFF2A3550)
    val cardBorder = Color(0xFF243049)
    val outline = Color(0xFF7886A8)

    // Text, brightest first
    val textBright = Color(0xFFFFFFFF)
    val textPrimary = Color(0xFFF4F1FB)
    val text = Color(0xFFE5E7EB)
    val textColor = Color(0xFFE5E7EB)
    val onSurface = Color(0xFFE5E7EB)
    val bodyText = Color(0xFFCBD2E1)
    val textSecondary = Color(0xFFB4BCD0)
    val textMuted = Color(0xFF94A3B8)
    val captionText = Color(0xFF7C879E)
    val sectionHeader = Color(0xFF67E8F9)

    // Accents
    val primary = Color(0xFF22D3EE)
    val secondary = Color(0xFFDB2777)
    val tertiary = Color(0xFFA78BFA)
    val accent = Color(0xFF22D3EE)
    val accentSecondary = Color(0xFFF472B6)
    val accentTertiary = Color(0xFF8B5CF6)
    val gradientStart = Color(0xFF22D3EE)
    val gradientMiddle = Color(0xFFA78BFA)
    val gradientEnd = Color(0xFFDB2777)
    val iconTint = Color(0xFF94A3B8)
    val checkTint = Color(0xFF22D3EE)

    // States: normal/connected, connecting, error
    val normal = Color(0xFF22D3EE)
    val success = Color(0xFF34D399)
    val warning = Color(0xFFFBBF24)
    val critical = Color(0xFFFF3B5C)
    val danger = Color(0xFFFF5C7A)

    // Java reads these as packed Color values (long).
    @JvmField val TextPrimary: Long = textPrimary.value.toLong()
    @JvmField val TextSecondary: Long = textSecondary.value.toLong()
    @JvmField val TextHint: Long = Color(0xFF64748B).value.toLong()
    @JvmField val Accent: Long = accent.value.toLong()
    @JvmField val mutedText: Long = textMuted.value.toLong()
}
