/*
 * Shows a row with the ready-update message and a button that only forwards clicks to onUpdate,
 * with its content drawn from InstallButton.
 */
package app.ui3

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppShapes
import app.theme.Palette

/** Баннер о готовом обновлении с кнопкой. */
@Composable
fun UpdateBannerContent(newVer: Int, onUpdate: () -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Обновление $newVer готово",
            modifier = Modifier.weight(1f),
            color = Palette.textColor,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Button(
            onClick = onUpdate,
            shape = AppShapes.button,
            content = InstallButton,
        )
    }
}
