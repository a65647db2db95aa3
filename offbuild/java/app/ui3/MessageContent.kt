/*
 * Draws a message card in Compose: a glowing accent bar in the given color, the message's heading
 * and body, an optional link, an optional toggle row and an OK button. The card's drawn size
 * follows sizeState, so a caller that animates that value scales the whole card. visibleState is
 * shared by the toggle row, which flips and shows it, and the OK handler, which passes its value
 * at click time to onDismiss. The toggle row appears only when the title parameter is non-null,
 * while the card heading always comes from message.title.
 */
package app.ui3

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppColors
import app.theme.AppFonts
import app.theme.AppGradients

internal class MessageContent(
    private val sizeState: State<Float>,
    private val message: AppMessage,
    private val title: String?,
    private val onDismiss: (Boolean) -> Unit,
    private val color: Color,
    private val context: Context,
    private val visibleState: MutableState<Boolean>,
) {
    /**
     * Reading sizeState.value and visibleState.value inside this composable subscribes it, so a
     * change to either recomposes the card.
     */
    @Composable
    fun Content() {
        // Контент сообщения: полоса-акцент, заголовок, текст, ссылка, флажок, кнопка «ОК».
        val bodyStr = message.body
        val titleStr = message.title
        // Computed once per composition; a null result leaves out the link row below.
        val httpUrl = message.httpUrl()
        // The width is fixed at 340dp and scale only changes drawing, not layout size. Clip comes
        // before background so the surface fill follows the 20dp corners, and padding comes last
        // so content sits 18dp inside the border.
        Box(
            Modifier.width(340.dp).scale(sizeState.value)
                .clip(RoundedCornerShape(20.dp))
                .background(AppColors.surface)
                .border(1.dp, AppColors.border, RoundedCornerShape(20.dp))
                .padding(18.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Box(contentAlignment = Alignment.CenterStart) {
                    // Размытая подложка под чёткой полосой даёт эффект свечения.
                    Box(
                        Modifier.size(56.dp, 6.dp).blur(8.dp)
                            .background(color.copy(alpha = 0.85f), RoundedCornerShape(3.dp))
                    )
                    // CenterStart centres both bars vertically, so the 3dp bar sits inside the 6dp
                    // blurred one with 1.5dp of glow showing above and below it.
                    Box(Modifier.size(56.dp, 3.dp).background(color, RoundedCornerShape(2.dp)))
                }
                Text(
                    titleStr,
                    color = AppColors.textPrimary,
                    style = TextStyle(
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = AppFonts.heading,
                        lineHeight = 22.sp
                    )
                )
                // A body of 601 characters or more goes into a box capped at 300dp that scrolls on
                // its own. A 600-character body grows the card freely.
                if (bodyStr.length > 600) {
                    // rememberScrollState keeps the scroll position across recompositions of the
                    // card.
                    Box(Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                        Text(bodyStr, color = AppColors.textSecondary, style = AlertScreens.bodyStyle)
                    }
                } else {
                    Text(bodyStr, color = AppColors.textSecondary, style = AlertScreens.bodyStyle)
                }
                if (httpUrl != null) {
                    // Keyed on context and httpUrl, so the click lambda is rebuilt only when one
                    // of them changes.
                    val onOpen: () -> Unit = remember(context, httpUrl) { { openUrl(context, httpUrl) } }
                    AlertScreens.drawDetailsLink(message.urlLabel, true, onOpen)
                }
                // An empty string still shows the row; only null hides it.
                if (title != null) {
                    // Flips the shared flag. The indicator and the label colour read it below, so
                    // they update on the next recomposition.
                    val onToggle: () -> Unit = remember { { visibleState.value = !visibleState.value } }
                    Row(
                        Modifier.clickable(onClick = onToggle),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AlertScreens.drawIndicator(visibleState.value)
                        Text(
                            title,
                            color = if (visibleState.value) AppColors.textPrimary else AppColors.textSecondary,
                            style = TextStyle(fontSize = 13.sp, fontFamily = AppFonts.regular)
                        )
                    }
                }
                // The lambda reads visibleState.value when it is clicked, not when it is composed,
                // so onDismiss gets the latest toggle. If the toggle row is hidden, it gets
                // whatever value the caller put in the state.
                val onOk: () -> Unit = remember(onDismiss) { { onDismiss(visibleState.value) } }
                // The button fills the card width at 50dp tall. Clip comes before the gradient so
                // the fill gets the 15dp rounded corners.
                Box(
                    Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(15.dp))
                        .background(Brush.linearGradient(AppGradients.button))
                        .clickable(onClick = onOk),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "ОК",
                        color = AppColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.subtitle2
                    )
                }
            }
        }
    }
}
