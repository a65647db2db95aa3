package app.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppShapes
import app.theme.Palette

/** Rows and buttons the sheets are built from. */
object ComposeScreens {

    /** A card for one way of linking the device: icon, title over subtitle. */
    @Composable
    fun LinkOption(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().clip(AppShapes.rm).background(Palette.card)
                .border(1.dp, Palette.cardBorder, AppShapes.rm).clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(icon, color = Palette.accent, fontSize = 22.sp, modifier = Modifier.width(34.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Palette.textPrimary, style = MaterialTheme.typography.titleSmall)
                Text(subtitle, color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    @Composable
    fun SectionHeader(text: String) {
        Text(
            text, Modifier.padding(top = 18.dp, bottom = 6.dp),
            color = Palette.sectionHeader, style = MaterialTheme.typography.labelMedium,
        )
    }

    /** The whole row toggles; the switch only shows the state. */
    @Composable
    fun SwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
        Row(
            Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Palette.textPrimary, style = MaterialTheme.typography.bodyLarge)
                Text(subtitle, color = Palette.textMuted, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(12.dp))
            Switch(
                checked, null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Palette.background, checkedTrackColor = Palette.accent,
                    uncheckedThumbColor = Palette.textMuted, uncheckedTrackColor = Palette.muted,
                ),
            )
        }
    }

    /** One choice of several (value to label); the selected one is filled. */
    @Composable
    fun ChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((value, label) in options) {
                val on = value == selected
                Text(
                    label,
                    Modifier.weight(1f).clip(AppShapes.pill)
                        .background(if (on) Palette.selectedBackground else Palette.card)
                        .border(1.dp, if (on) Palette.accent else Palette.cardBorder, AppShapes.pill)
                        .selectable(on, role = Role.RadioButton) { onSelect(value) }
                        .padding(vertical = 10.dp),
                    color = if (on) Palette.accent else Palette.textSecondary,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }

    @Composable
    fun ActionButton(label: String, onClick: () -> Unit) {
        Text(
            label,
            Modifier.padding(top = 8.dp).fillMaxWidth().clip(AppShapes.button).background(Palette.card)
                .border(1.dp, Palette.cardBorder, AppShapes.button).clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = Palette.textPrimary, style = MaterialTheme.typography.bodyLarge,
        )
    }

    @Composable
    fun HintText(text: String) {
        Text(text, Modifier.padding(vertical = 4.dp), color = Palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}
