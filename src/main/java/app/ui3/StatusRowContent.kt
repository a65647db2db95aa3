/*
 * Fills a Glance widget row: a bold, light-coloured fixed title on the left and a small status dot
 * on the right. The caller supplies the dot's colour as accentColor, so the row itself holds no
 * state logic.
 */
package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// Строка заголовка: название, растягивающийся отступ и цветной индикатор состояния
@Composable
fun RowScope.StatusRowContent(accentColor: Color) {
    Text(
        "VPNR",
        style = TextStyle(
            color = ColorProvider(Color(0xFFF4F1FB)),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    )
    // defaultWeight takes all the row width left over, which pushes the indicator to the far end.
    Spacer(GlanceModifier.defaultWeight())
    // A 5 dp corner radius is half of the 10 dp side, so the box draws as a filled circle.
    Box(
        GlanceModifier.size(10.dp).cornerRadius(5.dp).background(accentColor),
        content = {}
    )
}
