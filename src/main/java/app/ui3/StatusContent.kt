package app.ui3

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

/** Содержимое колонки: строка [StatusRowContent], текст [title] и бейдж
 *  [VpnToggleContent], цвет фона которого зависит от [highlighted]. */
internal fun StatusContent(accent: Color, title: String, highlighted: Boolean): @Composable ColumnScope.() -> Unit = {
    Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { StatusRowContent(accent) }
    Spacer(GlanceModifier.height(4.dp))
    Text(title, style = TextStyle(color = ColorProvider(accent), fontSize = 13.sp, fontWeight = FontWeight.Medium))
    // gap sets the spacer before the badge and is also the badge's top and bottom padding, so
    // changing it alters both.
    val gap = 8.dp
    Spacer(GlanceModifier.height(gap))
    // Only highlighted picks the badge colour. The same flag is passed to VpnToggleContent.
    val badgeColor = Color(if (highlighted) 0xFF241A3A else 0xFF7C3AED)
    Box(
        GlanceModifier.fillMaxWidth().background(badgeColor).cornerRadius(14.dp).padding(vertical = gap),
        contentAlignment = Alignment.Center,
        content = VpnToggleContent(highlighted),
    )
}

/** Надпись бейджа: что сделает VPN по нажатию (подключить или отключить). */
internal fun VpnToggleContent(highlighted: Boolean): @Composable () -> Unit = {
    Text(
        if (highlighted) "Отключить" else "Подключить",
        style = TextStyle(color = ColorProvider(Color(0xFFF4F1FB)), fontSize = 13.sp, fontWeight = FontWeight.Medium)
    )
}
