package app.theme

/** Colours of the inbox popup, the link rows and the home tabs, taken from [Palette]. */
object AppColors {
    val textPrimary = Palette.textPrimary
    val primaryText = Palette.textPrimary
    val textSecondary = Palette.textSecondary
    val textMuted = Palette.textMuted
    val accent = Palette.accent
    val highlight = Palette.accent
    val surface = Palette.surface
    val outline = Palette.outline
    val border = Palette.border
    val muted = Palette.textMuted
}
