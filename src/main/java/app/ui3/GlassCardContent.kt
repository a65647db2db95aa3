/*
 * Draws a title above a subtitle as the body of a card, and must be called from inside a Column
 * because invoke extends ColumnScope. The title takes the caller's colour in the large display
 * style. The subtitle always uses the theme's secondary text colour.
 */
package app.ui3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import app.theme.Palette

class GlassCardContent(
    val title: String,
    val color: Color,
    val subtitle: String
) {

    @Composable
    fun ColumnScope.invoke() {
        Text(
            text = title,
            color = color,
            style = MaterialTheme.typography.displayMedium
        )
        // Keeps the two text lines visually grouped with a 2dp gap.
        Spacer(Modifier.height(2.dp))
        Text(
            text = subtitle,
            color = Palette.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
