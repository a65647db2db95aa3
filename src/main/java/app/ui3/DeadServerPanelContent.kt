/*
 * Compose pieces for the dead-server panel and the home screen: an open and dismiss pair bound to
 * one alert, a one-line link with a copy button, a clickable save label, and the bottom tab bar.
 * All four wrap their click lambdas in remember, so the same lambda is reused across
 * recompositions and the remember keys decide when it is rebuilt. State comes in as MutableState
 * or plain values and is read at click time or at composition, never held here.
 */
package app.ui3

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppColors
import app.theme.AppTypography

/** The two actions under a dead-server alert. */
@Composable
fun DeadServerAlertActions(
    context: Context,
    alert: DeadServerAlert,
    onOpen: (Context) -> Unit,
    onDismiss: (DeadServerAlert) -> Unit,
    openLabel: @Composable RowScope.() -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
) {
    Row {
        // Rebuilt when context or onOpen changes, so open always calls the current onOpen.
        val open = remember(context, onOpen) { { onOpen(context) } }
        TextButton(onClick = open, content = openLabel)
        Spacer(Modifier.width(4.dp))
        // Keyed on alert alone, so a new alert rebuilds the handler, and the handler passes that
        // exact alert, with its generation, to onDismiss.
        val dismiss = remember(alert) { { onDismiss(alert) } }
        TextButton(onClick = dismiss, content = dismissLabel)
    }
}

/** A link on one line with a copy button. */
@Composable
fun LinkRow(context: Context, link: MutableState<String>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val value = link.value
        // Long links keep their head and tail around an ellipsis.
        val shown = if (value.length > 29) value.take(18) + "\u2026" + value.takeLast(10) else value
        // The shortened form is 18 + 1 + 10 = 29 characters. A 40-character link therefore shrinks
        // to 29, while a 29-character link is shown whole; maxLines = 1 keeps it on one line.
        Text(shown, Modifier.weight(1f), color = AppColors.primaryText, maxLines = 1, style = AppTypography.body)
        // Mode 1 takes the copy branch. The action holds the MutableState itself, so it copies the
        // full current link, not the shortened text.
        val copy = remember(context) { ClipboardCopyAction(context, link, 1) }
        Text("\u29c9", Modifier.clickable(onClick = copy).padding(start = 8.dp), color = AppColors.primaryText)
    }
}

@Composable
fun SaveAction(onSave: (String) -> Unit, draft: MutableState<String>) {
    // Keyed on onSave only; draft is read inside the lambda at click time, so edits made after
    // composition are saved without rebuilding the handler.
    val save = remember(onSave) { { onSave(draft.value) } }
    Text("Сохранить", Modifier.clickable(onClick = save).padding(8.dp), color = AppColors.accent)
}

/** A row of all tabs; the selected one is tinted and glows. */
@Composable
fun HomeTabBar(selected: HomeTab, onSelect: (HomeTab) -> Unit) {
    // navigationBarsPadding keeps the 64dp bar clear of the system navigation bar.
    Row(
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().height(64.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One column per HomeTab entry, in declaration order; exactly one matches selected and is
        // highlighted.
        for (option in HomeTab.entries) {
            val isSelected = option == selected
            val tint = if (isSelected) AppColors.accent else AppColors.muted
            // Indication is null, so taps show no ripple and the only visual state is the tint and
            // glow. The click lambda is remembered per onSelect and option pair.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember(onSelect, option) { { onSelect(option) } },
                    )
                    .padding(horizontal = 18.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Box draws its children in order, so the blurred icon, emitted first, lies
                // beneath the sharp one at the same 24dp size.
                Box {
                    if (isSelected) {
                        // A blurred copy behind the icon acts as a glow.
                        Icon(
                            painterResource(option.iconRes),
                            null,
                            Modifier.size(24.dp).blur(8.dp),
                            tint = AppColors.accent,
                        )
                    }
                    // Only this icon carries a content description, since the glow copy passes
                    // null, so accessibility services announce each tab once.
                    Icon(painterResource(option.iconRes), option.label, Modifier.size(24.dp), tint = tint)
                }
                Spacer(Modifier.height(3.dp))
                // The label uses the same tint as the icon, so selected and unselected tabs differ
                // in both.
                Text(option.label, color = tint, fontSize = 10.sp, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
