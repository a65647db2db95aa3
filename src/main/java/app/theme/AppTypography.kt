package app.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AppTypography {
    val body = TextStyle(fontSize = 14.sp, fontFamily = AppFonts.main)
    // Heading style; callers set its size and brush.
    val heading = TextStyle(fontFamily = AppFonts.heading, fontWeight = FontWeight.Bold)
}
