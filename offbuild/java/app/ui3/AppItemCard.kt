/*
 * Returns a column body for one app: its label, tinted primary when blocked, with a lock badge and
 * an optional edit icon. A positive GB limit adds a usage bar filled by progress and a used/limit
 * text. One action label comes last, taken from onLock first, else onUnlock, and left out when
 * both are null.
 */
package app.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import theme.AppShapes
import theme.Palette

/**
 * Card content for one app: a name row, an optional usage bar and a lock or unlock action.
 */
fun AppItemCard(
    item: AppItem,
    onLock: (() -> Unit)?,
    onUnlock: (() -> Unit)?,
    onEdit: (() -> Unit)?,
    progress: Float,
): @Composable ColumnScope.() -> Unit = {
    val typography = MaterialTheme.typography
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label the row's leftover width, keeping the badge and edit icon at
        // the right end.
        Text(
            item.label,
            Modifier.weight(1f),
            color = if (item.isBlocked) Palette.primary else Palette.textPrimary,
            style = typography.titleMedium,
        )
        if (item.isBlocked) {
            Surface(shape = AppShapes.rounded, color = Palette.muted) {
                Text("🔒", Modifier.padding(4.dp))
            }
        }
        if (onEdit != null) {
            Spacer(Modifier.width(8.dp))
            Text("✏", Modifier.clickable { onEdit() }.padding(4.dp), color = Palette.accent)
        }
    }
    if (item.limitGb > 0f) {
        Spacer(Modifier.height(8.dp))
        // The outer box is the full-width muted track; the inner box fills the fraction progress
        // of it, so 0.5 fills half, and above 0.9 it turns danger-coloured.
        Box(Modifier.fillMaxWidth(1f).height(6.dp).clip(AppShapes.rounded).background(Palette.muted)) {
            Box(
                Modifier.fillMaxWidth(progress).height(6.dp).clip(AppShapes.rounded)
                    .background(if (progress > 0.9f) Palette.danger else Palette.primary),
            )
        }
        Spacer(Modifier.height(4.dp))
        // Used shows one decimal and the limit none, so usedGb 3.47 with limitGb 5 prints 3.5 and
        // 5.
        Text(
            "${"%.1f".format(item.usedGb)} / ${"%.0f".format(item.limitGb)} ГБ",
            color = Palette.textSecondary,
            style = typography.bodyMedium,
        )
    }
    (onLock ?: onUnlock)?.let { action ->
        Spacer(Modifier.height(10.dp))
        // When both callbacks are given, onLock decides the action, the label and the colour.
        Text(
            if (onLock != null) "Заблокировать" else "Разблокировать",
            Modifier.clickable { action() },
            color = if (onLock != null) Palette.danger else Palette.primary,
            style = typography.labelLarge,
        )
    }
}
