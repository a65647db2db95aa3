package app.theme

import androidx.compose.ui.graphics.Color

object AppGradients {
    // Darker than the accents so light button text stays readable on it.
    val button = listOf(Color(0xFF0891B2), Color(0xFF7C3AED))
    val buttonGradient = button
}
