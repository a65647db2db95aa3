/*
 * Draws one of two call-to-action cards, or a plain message, chosen by kind. Kind 0 asks the user
 * to link the device and kind 1 offers a support ticket. Each card shows a title, an explanation
 * and a full-width accent button whose click only sets a Boolean state to true, leaving the caller
 * to react to it. Any other kind shows payload as secondary text.
 */
package app.ui3

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppShapes
import app.theme.Palette

/**
 * The casts of payload are unchecked. Kinds 0 and 1 need a MutableState<Boolean> and every other
 * kind needs a String, so any other type throws ClassCastException during composition.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun DeviceLinkContent(kind: Int, payload: Any?) {
    when (kind) {
        0 -> {
            Text("Устройство не привязано", color = Palette.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Привяжите устройство к подписке — через Telegram или QR-код.",
                color = Palette.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            val state = payload as MutableState<Boolean>
            // remember keeps one lambda across recompositions. It has no key, so the lambda keeps
            // writing to the state passed on the first composition at this call site.
            val onClick = remember { { state.value = true } }
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.button,
                colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
                content = BindDeviceButton,
            )
        }
        1 -> {
            Text("Нужна живая помощь?", color = Palette.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text(
                "Опишите проблему — тикет уйдёт в поддержку (можно приложить логи).",
                color = Palette.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            val state = payload as MutableState<Boolean>
            // Works the same way as kind 0; only the texts and the button content differ.
            val onClick = remember { { state.value = true } }
            Button(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.button,
                colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
                content = WriteToSupportButton,
            )
        }
        else -> Text(payload as String, color = Palette.textSecondary)
    }
}
