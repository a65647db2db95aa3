/*
 * Renders the picker for the backup channel as a scrollable Compose column: a heading, one
 * selectable row per entry of bunkerPlatforms, a connect button and a footnote. The shared
 * MutableState holds the chosen platform value. Each row compares that value with its own to draw
 * the highlight and the filled radio dot, and hands its click to a DeferredAction built from that
 * value and the same state. The connect button calls startBunkerMode, which starts an activity by
 * explicit intent and then runs onAction.
 */
package app.ui3

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.AppShapes
import app.theme.Dimens
import app.theme.Palette
import app.tasks.DeferredAction

/**
 * Holds three things: the context used to start the activity, the callback run once that start is
 * requested, and the selection state that every row reads and passes on to its click action.
 */
class ChannelPickerContent(
    private val context: Context,
    private val onAction: () -> Unit,
    private val state: MutableState<String>,
) {

    /**
     * The operator lets an instance be called like a composable lambda with the parent's
     * ColumnScope; the layout is built in its own inner Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Both paddings are applied before verticalScroll, so the side and bottom spacing sit
        // outside the scrolling area. The rows, button and footnote scroll together when they
        // exceed the available height.
        Column(
            modifier = Modifier
                .padding(horizontal = Dimens.screenPadding)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                "🛡 Бункерный режим",
                color = Palette.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Резервный канал через публичные видеосервисы — когда обычные серверы заблокированы. Выбери площадку:",
                color = Palette.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            // Each bunkerPlatforms entry is destructured into value, title and hint. Values should
            // be distinct, or several rows would show as selected together.
            for ((value, title, hint) in bunkerPlatforms) {
                // A row is active only when the stored string equals its value exactly. With state
                // "vk", the single entry gets the accent fill, border and dot; any other value
                // leaves every row unselected. In the modifier chain, clip comes before background
                // and clickable, so the fill and the touch ripple follow the 16dp corners. The
                // outer 5dp padding lies outside the tappable area, while the inner 14dp padding
                // lies inside it.
                val active = state.value == value
                // Selectable option row with a radio-style marker
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 5.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (active) Palette.selectedBackground else Palette.surface.copy(alpha = 0.7f),
                        )
                        .border(
                            1.dp,
                            if (active) Palette.accent.copy(alpha = 0.6f) else Palette.border,
                            RoundedCornerShape(16.dp),
                        )
                        .clickable(onClick = remember(value) { DeferredAction(9, value, state) as () -> Unit })
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 20dp ring is always drawn, in accent when active and muted otherwise.
                    // The 10dp inner dot is added only for the active row and is centred by
                    // contentAlignment.
                    Box(
                        modifier = Modifier
                            .size(20.dp)
                            .clip(CircleShape)
                            .border(2.dp, if (active) Palette.accent else Palette.textMuted, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (active) {
                            Box(Modifier.size(10.dp).background(Palette.accent, CircleShape))
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the text column all the width left after the 20dp marker
                    // and the 12dp spacer. Long titles or hints therefore wrap instead of pushing
                    // the row past the screen edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            title,
                            color = Palette.textPrimary,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            hint,
                            color = Palette.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The container is transparent and the padding is zero, so BunkerConnectCard draws
            // its own background across the full 52dp height. The click lambda is rebuilt only
            // when context or onAction changes.
            Button(
                onClick = remember(context, onAction) { { startBunkerMode(context, onAction) } },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = AppShapes.button,
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
                content = BunkerConnectCard,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "VK-площадка может попросить вход через VK при первом подключении.",
                modifier = Modifier.fillMaxWidth(),
                color = Palette.textMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** The platforms of the Bunker as (value stored in pref bunker_platform, title, hint): the VK call, SFU first, then TURN. */
val bunkerPlatforms = listOf(Triple("vk", "VK Звонки", "звонок VK: сначала SFU, при сбое TURN"))

/** Connects through the Bunker: MainActivity selects it and connects (NEON_APPLY_SELECTION), then [onAction] closes the picker. */
fun startBunkerMode(context: Context, onAction: () -> Unit) {
    // setClassName(context, …) resolves the named activity inside this app's package. The extras
    // tell that activity which selection to apply, to skip automatic choice, and to connect
    // afterwards. startActivity runs before onAction, so the picker is dismissed only after the
    // launch request is made; if startActivity throws, onAction is never reached.
    context.startActivity(
        Intent("com.soltanex.NEON_APPLY_SELECTION").setClassName(context, "com.soltanex.MainActivity")
            .putExtra("neon_selection_uid", "bunker").putExtra("neon_selection_auto", false)
            .putExtra("neon_connect_after", true).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
    )
    onAction()
}
