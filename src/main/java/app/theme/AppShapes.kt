/*
 * Corner shapes by role; buttonShape repeats button, pill fully rounds its ends, and sheet rounds
 * only its top corners.
 */
package app.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object AppShapes {
    val button = RoundedCornerShape(14.dp)
    val buttonShape = button
    val rm = RoundedCornerShape(12.dp)
    val rounded = RoundedCornerShape(8.dp)
    val pill = RoundedCornerShape(percent = 50)
    val sheet = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
}
