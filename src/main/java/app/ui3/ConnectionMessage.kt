/*
 * Renders one status line for a connection screen, picking its look by the integer kind. Kinds 0
 * to 2 show fixed secondary-colour prompts around serverName. Kind 3 shows a built-in update
 * prompt when serverName is blank, otherwise serverName itself. Kind 4 is a small accent label,
 * and any other kind hands serverName to QrCodeImage inside a padded box.
 */
package app.ui3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import app.theme.Palette

class ConnectionMessage(
    val kind: Int,
    val serverName: String,
) {

    @Composable
    operator fun invoke() {
        // No range check on kind: every value above 4 and every negative value falls through to
        // the QR branch, so a new text kind must get its own branch.
        when (kind) {
        0 -> Text("Подключиться к «$serverName»?", color = Palette.textSecondary)
        1 -> Text("«$serverName» подключён, но реальный трафик не идёт — возможно, сервер заблокирован. Включи автовыбор, чтобы приложение нашло рабочий.", color = Palette.textSecondary)
        2 -> Text("«$serverName» не подключается, а интернет на телефоне проверен и работает — возможно, сервер заблокирован. Включи автовыбор, чтобы приложение нашло рабочий.", color = Palette.textSecondary)
        // Blank includes whitespace-only, so "  " also gets the built-in text.
        3 -> Text(if (serverName.isBlank()) "Мы улучшили стабильность подключения и устранили обрывы связи. Установите обновление — это займёт пару секунд." else serverName)
        4 -> Text(
            serverName,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = Palette.accentSecondary,
            style = MaterialTheme.typography.labelSmall
        )
        else -> Box(Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
            QrCodeImage(serverName)
        }
        }
    }
}
