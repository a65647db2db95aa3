/*
 * Defines a home-screen Glance widget that shows whether the VPN service reports itself as
 * running, and opens MainActivity when tapped. The receiver hands the widget instance to the
 * system. provideGlance composes Content, which reads MyVpnService.isRunning, treats any throwable
 * as false, and picks an accent colour and status text before passing them to StatusContent.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import com.soltanex.MainActivity
import com.soltanex.MyVpnService

// Виджет со статусом VPN на главном экране.
class VpnStatusWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { Content() }
    }

    @Composable
    fun Content() {
        // Ошибку чтения статуса считаем выключенным VPN.
        val isRunning = try {
            MyVpnService.isRunning
        } catch (e: Throwable) {
            false
        }
        // The accent colour and the label come from the same flag, so they always agree.
        val accent = Color(if (isRunning) 0xFF22D3EE else 0xFFDB2777)
        val status = if (isRunning) "Защищено" else "Отдыхаем"

        // The modifier covers the full widget area, so a tap anywhere on it launches MainActivity.
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(Color(0xFF140E22))
                .cornerRadius(20.dp)
                .padding(14.dp)
                .clickable(actionStartActivity<MainActivity>()),
            verticalAlignment = Alignment.CenterVertically,
            content = StatusContent(accent, status, isRunning),
        )
    }
}

// Приёмник обновлений виджета от системы (appwidget-provider res/xml/vpn_status_widget.xml).
class VpnStatusWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = VpnStatusWidget()
}
