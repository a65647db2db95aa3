/*
 * Holds ready-made composable content lambdas for dialog buttons and cards. The RowScope lambdas
 * fit the content slot of Material 3 buttons, and the two ColumnScope lambdas fill a column
 * supplied by the caller. Each button label takes its color from ButtonTextColors.
 * SubscriptionCard reads AppPrefs each time it composes, so it shows whatever values are stored at
 * that moment.
 */
package app.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import app.theme.AppGradients
import app.theme.AppShapes
import app.theme.ButtonTextColors
import app.vpn.AppPrefs

/**
 * Accent color sets this label apart from the secondary-colored dismiss labels beside it.
 */
val EnableAutoSelect: @Composable RowScope.() -> Unit = {
    Text("Включить автовыбор", color = ButtonTextColors.accent)
}
val CloseButton: @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = ButtonTextColors.textSecondary)
}
val RetryButton: @Composable RowScope.() -> Unit = {
    Text("Повторить", color = ButtonTextColors.textPrimary)
}
/**
 * No color is passed, so the text takes its color from the style or content color supplied by the
 * enclosing button.
 */
val InstallTextButton: @Composable RowScope.() -> Unit = {
    Text("Установить")
}
val LaterButton: @Composable RowScope.() -> Unit = {
    Text("Позже")
}
/**
 * Renders the same as InstallTextButton, but they are separate values, so editing one leaves the
 * other unchanged.
 */
val InstallButton: @Composable RowScope.() -> Unit = {
    Text("Установить")
}
val SkipButton: @Composable RowScope.() -> Unit = {
    Text("Пропустить", color = ButtonTextColors.textSecondary)
}
val ConnectButton: @Composable RowScope.() -> Unit = {
    Text("Подключить", color = ButtonTextColors.accent)
}
val CancelButton: @Composable RowScope.() -> Unit = {
    Text("Отмена", color = ButtonTextColors.textSecondary)
}
val ShowLogs: @Composable RowScope.() -> Unit = {
    Text("Логи", color = ButtonTextColors.textSecondary)
}
val BindDeviceButton: @Composable RowScope.() -> Unit = {
    Text("Привязать устройство", color = ButtonTextColors.textPrimary)
}
/**
 * The long label may wrap inside a narrow button, because Text wraps by default.
 */
val CancelWaitingButton: @Composable RowScope.() -> Unit = {
    Text("Отменить ожидание и выбрать другой способ", color = ButtonTextColors.dismissAction)
}
val DontRemindButton: @Composable RowScope.() -> Unit = {
    Text("Не напоминать", color = ButtonTextColors.textMuted)
}
/**
 * Identical to EnableAutoSelect. Keep the two in step if one is changed.
 */
val EnableAutoSelectRepeat: @Composable RowScope.() -> Unit = {
    Text("Включить автовыбор", color = ButtonTextColors.accent)
}
/**
 * Renders the same as ShowLogs.
 */
val ShowLogsText: @Composable RowScope.() -> Unit = {
    Text("Логи", color = ButtonTextColors.textSecondary)
}
val CollapseButton: @Composable RowScope.() -> Unit = {
    Text("Свернуть", color = ButtonTextColors.textSecondary)
}
val DoneButton: @Composable RowScope.() -> Unit = {
    Text("Готово", color = ButtonTextColors.textPrimary)
}
val QrCodeButton: @Composable RowScope.() -> Unit = {
    Text("QR-код", color = ButtonTextColors.textPrimary)
}
val SendLogsButton: @Composable RowScope.() -> Unit = {
    Text("Отправить логи", color = ButtonTextColors.textPrimary)
}
val RetrySendButton: @Composable RowScope.() -> Unit = {
    Text("Повторить отправку", color = ButtonTextColors.textPrimary)
}
val SendButton: @Composable RowScope.() -> Unit = {
    Text("Отправить", color = ButtonTextColors.textPrimary)
}
// Gradient-filled label area inside the button
val BunkerConnectCard: @Composable RowScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().background(Brush.linearGradient(AppGradients.buttonGradient), AppShapes.buttonShape),
        contentAlignment = Alignment.Center
    ) {
        // The box fills the row's width and draws the gradient clipped to the button shape, so
        // this title stays centered on the gradient whatever the button's width.
        Text("Подключить бункер", color = ButtonTextColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    }
}
val ShareButton: @Composable RowScope.() -> Unit = {
    Text("Поделиться", color = ButtonTextColors.textPrimary)
}
val CreateInviteLinkButton: @Composable RowScope.() -> Unit = {
    Text("🔗  Создать ссылку-приглашение", color = ButtonTextColors.inviteAccent)
}
val ShareLinkButton: @Composable RowScope.() -> Unit = {
    Text("Поделиться ссылкой", color = ButtonTextColors.textPrimary)
}
val SubscriptionCard: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this column all the row width left over after the remaining-GB text,
        // which pushes that text to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("Твоя подписка", color = ButtonTextColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            androidx.compose.foundation.layout.Spacer(Modifier.height(3.dp))
            // An empty stored value selects the "active" text below. Otherwise the value is shown
            // after "до ".
            val isoExpiry = AppPrefs.expiresAt
            // Only the first 10 characters of the expiry value are shown
            val expiryText = if (isoExpiry.length > 0) "до ".plus(isoExpiry.take(10)) else "активна"
            // For example, a 25-character expiry value shows its first 10 characters. A value
            // shorter than 10 characters is shown whole.
            Text(expiryText, color = ButtonTextColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        // "%.0f" rounds to a whole number with no decimal separator, so 12.4 shows as "12 ГБ" and
        // 12.5 as "13 ГБ".
        val remainingText = String.format("%.0f", AppPrefs.remainingGb).plus(" ГБ")
        Text(remainingText, color = ButtonTextColors.accent, style = MaterialTheme.typography.titleLarge)
    }
}
/**
 * The two texts are stacked by the caller's Column, and the spacer puts a 6 dp gap between them.
 */
val TariffsErrorCard: @Composable ColumnScope.() -> Unit = {
    val titleStyle = MaterialTheme.typography.titleMedium
    Text("Не удалось загрузить тарифы", color = ButtonTextColors.textPrimary, style = titleStyle)
    androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
    val bodyStyle = MaterialTheme.typography.bodyMedium
    Text("Проверьте сеть и откройте вкладку ещё раз.", color = ButtonTextColors.textSecondary, style = bodyStyle)
}
/**
 * Uses the primary text color, the same as the other main-action labels here.
 */
val WriteToSupportButton: @Composable RowScope.() -> Unit = {
    Text("Написать в поддержку", color = ButtonTextColors.textPrimary)
}
