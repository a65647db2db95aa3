/*
 * Draws the invite flow in Compose from one class, where the meaning of owner and callback depends
 * on kind. Kind 0 lays out the full screen: a header with a close cross, the invite code as a QR
 * image on white, three numbered steps, and a full-width button whose action is built from the
 * context and the code. Kind 1 wraps that same layout in a rounded card by composing a fresh
 * kind-0 instance. Any other kind gives a text button that passes the code on and sets a shared
 * Boolean state.
 */
package app.ui3

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.theme.AppShapes
import app.theme.Palette

// Экран кода приглашения: QR и три шага для друга.
// kind выбирает содержимое: 0 — сам экран, 1 — карточка с экраном, 2 — текстовая кнопка.
@Suppress("UNCHECKED_CAST")
class InviteScreen(
private val owner: Any?,
private val inviteCode: String,
private val callback: Any?,
private val kind: Int,
) {
    /**
     * Chooses the content by kind on every composition. The constructor takes owner and callback
     * as Any?, so the casts below throw at runtime if they do not match the kind.
     */
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                // For kinds 0 and 1, owner must be a Context and callback a no-argument function
                // that closes the invite.
                val context = owner as Context
                val onDismiss = callback as () -> Unit
                // Padding comes before verticalScroll, so the 20 dp inset stays fixed outside the
                // scrolling content.
                Column(modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState())) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "QR-приглашение",
                            color = Palette.textPrimary,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // Clickable is applied before padding, so the 6 dp padding lies inside the
                        // tap area of the cross.
                        Text(
                            "✕",
                            modifier = Modifier.clickable(onClick = onDismiss).padding(6.dp),
                            color = Palette.textSecondary,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // The full-width Box centres the white Surface, so the QR keeps a white
                    // backing whatever the surrounding colour.
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Surface(shape = RoundedCornerShape(18.dp), color = Color.White) {
                            QrCodeImage(inviteCode)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The numbers passed here are printed before each icon, so the steps read 1, 2
                    // and 3 in call order.
                    FeatureItem(
                        1,
                        "\ud83d\udcf7",
                        Palette.secondary,
                        "Друг наводит камеру на код",
                        "Откроется твоя страница приглашения — без VPN и без установки чего-либо.",
                    )
                    FeatureItem(
                        2,
                        "⬇",
                        Palette.primary,
                        "Android — сразу",
                        "Друг скачает приложение прямо со страницы и подключится.",
                    )
                    FeatureItem(
                        3,
                        "\ud83d\udd16",
                        Palette.tertiary,
                        "У друга не Android?",
                        "Пусть сохранит страницу (Поделиться → В закладки) и откроет её, когда сможет подключиться к Wi-Fi.",
                    )
                    Spacer(Modifier.height(12.dp))
                    val colors = ButtonDefaults.buttonColors(containerColor = Palette.primary)
                    // Keyed on context and inviteCode, so the button action is rebuilt only when
                    // one of them changes. The cast assumes OpenUrlAction is a no-argument
                    // function.
                    val codeClick = remember(context, inviteCode) { OpenUrlAction(2, context, inviteCode) as () -> Unit }
                    Button(
                        onClick = codeClick,
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.button,
                        colors = colors,
                        content = ShareButton,
                    )
                }
            }
            1 -> {
                val context = owner as Context
                val onDismiss = callback as () -> Unit
                Surface(
                    modifier = Modifier.padding(horizontal = 18.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = Palette.card,
                ) {
                    // Composes a new kind-0 instance inside the card, so the card and the bare
                    // screen share one layout and the same dismiss handler.
                    InviteScreen(context, inviteCode, onDismiss, 0)()
                }
            }
            else -> {
                // Any kind other than 0 or 1, negatives included, lands here with the roles
                // swapped: owner is the code handler and callback is the state.
                val onCode = owner as (String) -> Unit
                // Callback must be a MutableState holding a Boolean. The cast checks only for
                // MutableState, because the type argument is erased at runtime.
                val state = callback as MutableState<Boolean>
                // Keyed on onCode and inviteCode only; the state object from the first composition
                // stays in the action until either key changes. A tap hands the code on and raises
                // the state that shows the invite.
                val click = remember(onCode, inviteCode) { { onCode(inviteCode); state.value = true } }
                TextButton(onClick = click, content = QrCodeButton)
            }
        }
    }
}

/** One numbered step for the friend: the icon in [color], a title and a line of text. */
@Composable
private fun FeatureItem(index: Int, icon: String, color: Color, title: String, body: String) {
    // Each step is a full-width row with 6 dp above and below, the numbered icon on the left and
    // the title over the body on the right.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text("$index. $icon", color = color, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(end = 10.dp))
        Column {
            Text(title, color = Palette.textPrimary, style = MaterialTheme.typography.titleSmall)
            Text(body, color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
