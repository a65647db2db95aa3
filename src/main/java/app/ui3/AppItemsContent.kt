/*
 * Builds the per-index item lambda that a LazyColumn calls for each row of the app picker. It
 * reads the PickApp at the given index and derives the checked flag from whether its package name
 * is in the shared selectedApps set. The row tap and the checkbox both go through toggle objects
 * that write back to that same state, so any change recomposes every row that reads it.
 */
package app.ui3

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.theme.Palette

// Строка списка приложений: иконка, название, пакет и чекбокс выбора.
internal fun AppItemsContent(
    items: List<PickApp>,
    selectedApps: MutableState<Set<String>>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val app = items[index]
    val checked = app.pkg in selectedApps.value
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(
                onClick = remember(checked, app) { ToggleCallback(checked, app, selectedApps) }
            )
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, an empty 36dp spacer takes its place, so labels line up across rows
        // with and without icons.
        if (app.icon != null) {
            Image(
                bitmap = app.icon,
                contentDescription = null,
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
            )
        } else {
            Spacer(Modifier.size(36.dp))
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the width left after the icon and checkbox, which
        // pushes the checkbox to the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                text = app.label,
                color = Palette.textPrimary,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = app.pkg,
                color = Palette.textMuted,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The checkbox passes the requested new value straight through, while the row tap inverts
        // the captured checked flag. Both handlers are remembered per checked and app, so after a
        // toggle new handlers are built holding the updated flag.
        Checkbox(
            checked = checked,
            onCheckedChange = remember(checked, app) { ToggleHandler(checked, app, selectedApps) },
            colors = CheckboxDefaults.colors(
                checkedColor = Palette.accent,
                uncheckedColor = Palette.textMuted,
            ),
        )
    }
}
