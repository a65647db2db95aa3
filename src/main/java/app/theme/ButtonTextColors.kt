package app.theme

/** Text colours of the dialog and card buttons, taken from [Palette]. */
object ButtonTextColors {
    val textPrimary = Palette.textPrimary
    val textSecondary = Palette.textSecondary
    val textMuted = Palette.textMuted
    val accent = Palette.accent
    val inviteAccent = Palette.accentSecondary
    val dismissAction = Palette.warning
}
