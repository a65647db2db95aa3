/*
 * Shows a log upload's progress in a card. The card holds a title, a status line, a progress bar
 * while collecting, and one row per stage marked done, failed or pending. Below them are buttons
 * chosen from the sending and failure flags. Everything is read from LogCollector; the screen only
 * renders it and hands clicks to the two callbacks.
 */
package app.ui3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import app.theme.AppShapes
import app.theme.Palette

@Composable
public fun SendLogsScreen(kind: Int, onRetry: Function0<Unit>, onSend: Function0<Unit>) {
    // Kind 0 draws the bare content. Any other value wraps it in a rounded, outlined surface by
    // calling back with 0, so the recursion ends after one level.
    when (kind) {
        0 -> SendLogsContent(onRetry, onSend)
        else -> {
            Surface(
                shape = RoundedCornerShape(24.dp),
                modifier = Modifier,
                color = Palette.surface,
                border = BorderStroke(1.dp, SolidColor(Palette.outline)),
                content = { SendLogsScreen(0, onRetry, onSend) }
            )
        }
    }
}

@Composable
private fun SendLogsContent(onRetry: Function0<Unit>, onSend: Function0<Unit>) {
    Column(
        modifier = Modifier.padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Text(text = "Отправка логов", color = Palette.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(10.dp))

            val txt = if (LogCollector.statusText.value.contains("Сбор")) {
                "${LogCollector.statusText.value} ${LogCollector.progress.value}%"
            } else {
                // Without the word "Сбор" the status shows as it is; with it, the percent is
                // appended, so progress 40 shows the status followed by "40%".
                LogCollector.statusText.value
            }
            Text(text = txt, color = Palette.textSecondary, style = MaterialTheme.typography.bodyMedium)

            if (LogCollector.collectingState.value) {
                // The bar and its spacer appear only while collectingState is true.
                Spacer(modifier = Modifier.height(12.dp))
                // Progress is kept as a percent and divided by 100, so 40 fills 0.4 of the bar.
                LinearProgressIndicator(
                    progress = { LogCollector.progress.value / 100f },
                    modifier = Modifier.fillMaxWidth(1.0f),
                    color = Palette.textPrimary,
                    trackColor = Palette.outline
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            for (step in LogCollector.stages) {
                // A stage missing from stageCounts counts as 0 and shows as pending.
                val state = LogCollector.stageCounts.get(step) ?: 0
                // 1 = done, 2 = failed, anything else = still pending
                val symbol = when (state) {
                    1 -> "✅"
                    2 -> "❌"
                    else -> "⏳"
                }
                // Only the first two stage names get their own label; any other stage shows the
                // last one.
                val name = when (step) {
                    "СЕЛ" -> "Селектел"
                    "ВПНР" -> "primary.example"
                    else -> "sub.primary.example"
                }
                Text(
                    text = "${symbol}   ${step} · ${name}",
                    modifier = Modifier.padding(vertical = 3.dp),
                    color = Palette.textPrimary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth(1.0f),
                verticalAlignment = Alignment.CenterVertically,
                content = {
                    if (LogCollector.sendingState.value) {
                        // sendingState is checked first, so it wins even when failedState is also
                        // set; in this state only one button shows, and it calls onRetry.
                        Button(onClick = onRetry, content = CollapseButton)
                    } else if (!LogCollector.failedState.value) {
                        // Not sending and not failed: the finished state, with its button still
                        // wired to onRetry.
                        OutlinedButton(
                            onClick = onRetry,
                            shape = AppShapes.button,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.outline),
                            content = DoneButton
                        )
                    } else {
                        // Failed: the first button calls onRetry and the outlined one beside it
                        // calls onSend.
                        Button(onClick = onRetry, content = CloseButton)
                        Spacer(modifier = Modifier.width(8.dp))
                        OutlinedButton(
                            onClick = onSend,
                            shape = AppShapes.button,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.outline),
                            content = RetrySendButton
                        )
                    }
                }
            )
        }
    )
}
