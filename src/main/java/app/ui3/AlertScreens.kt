/*
 * Draws the inbox UI in Compose: an unread badge, the list sheet, list rows, a modal for the
 * newest popup message, and shared drawing helpers. drawAlertDialog reads InboxRepository.messages
 * and renders one drawAlertItem per message, keeping the set of expanded ids in remembered state
 * that it hands to ServerRowCallback on each click. drawTopAlert takes the first popup message and
 * shows it through drawActionButtons, whose OK press goes to UpdateCallback with the checkbox
 * value. drawEnvelopeIcon is shared by the empty state and the badge. drawDetailsLink is shared by
 * the list rows and the modal.
 */
package app.ui3

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.tasks.UpdateCallback
import app.theme.AppFonts
import app.theme.AppShapes
import app.theme.Palette
import app.vpn.ServerRowCallback
import java.time.Instant

/** The inbox screens; callers reach them as AlertScreens.x. */
object AlertScreens {

// ─── Общий стиль текста ────────────────────────────────────────────────────
val textStyle = TextStyle(
    fontSize   = 14.sp,
    fontFamily = AppFonts.main,
    lineHeight = 21.sp,
)

// Квадратный флажок с галочкой
@Composable
fun drawIndicator(enable: Boolean) {
    // Checked: filled accent square with a matching border. Unchecked: transparent fill with a
    // muted border, so only the outline shows.
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (enable) Palette.normal else Color.Transparent)
            .border(1.5.dp, if (enable) Palette.normal else Palette.textMuted, RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center,
    ) {
        if (enable) {
            // The tick is drawn only when checked, in an 11dp canvas inside the 18dp box, centred
            // by contentAlignment.
            Canvas(modifier = Modifier.size(11.dp)) {
                // The tick runs from (10%, 50%) down to (40%, 80%), then up to (90%, 20%) of the
                // canvas, so it scales with the canvas size.
                val check = Path().apply {
                    moveTo(size.width * 0.1f, size.height * 0.5f)
                    lineTo(size.width * 0.4f, size.height * 0.8f)
                    lineTo(size.width * 0.9f, size.height * 0.2f)
                }
                // Stroke width is 16% of the canvas width, about 1.76dp at 11dp. It uses the sheet
                // background colour, so the tick reads as cut out of the filled square.
                drawPath(check, Palette.sheetBackground, style = Stroke(size.width * 0.16f, cap = StrokeCap.Round))
            }
        }
    }
}

// ── 1. Блок пустого состояния ─────────────────────────────────────────────
@Composable
fun drawEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The envelope fills the 44dp canvas, and size.width is passed as its edge length.
        Canvas(modifier = Modifier.size(44.dp)) {
            drawEnvelopeIcon(this, Palette.textMuted, size.width)
        }
        Text(
            text  = "Сообщений нет",
            color = Palette.text,
            style = TextStyle(fontSize = 15.sp, fontFamily = AppFonts.main),
        )
        Text(
            text      = "Новости и важные объявления появятся здесь",
            color     = Palette.textMuted,
            textAlign = TextAlign.Center,
            style     = TextStyle(fontSize = 12.sp, fontFamily = AppFonts.main),
        )
    }
}

// ── 2. Мигающий бейдж ─────────────────────────────────────────────────────
@Composable
fun drawBlinkingBadge(count: Int, modifier: Modifier = Modifier) {
    // Starts visible only if count is already positive, so a zero first count never plays the exit
    // animation.
    val visible = remember { mutableStateOf(count > 0) }
    // Exit progress runs 0 to 1. At 0 the badge rests and blinks, and between 0 and 1 it flies
    // out.
    val exitProgress = remember { Animatable(0f) }
    // Restarts when count changes. A positive count resets progress to 0 and shows the badge. Dropping to zero plays the exit (progress 0 to 1) only if the
    // badge was showing, then hides it.
    LaunchedEffect(count) {
        if (count > 0) {
            exitProgress.snapTo(0f)
            visible.value = true
        } else if (visible.value) {
            exitProgress.animateTo(1f)
            visible.value = false
        }
    }
    // Once the exit finishes or count never went positive, nothing is composed, so the infinite
    // transition below stops too.
    if (!visible.value) return

    // The blink alternates alpha between 1 and 0.35 over 800ms each way, reversing forever. It
    // only shows while progress is exactly 0.
    val transition = rememberInfiniteTransition(label = "env")
    val alphaAnim = transition.animateFloat(
        initialValue  = 1f,
        targetValue   = 0.35f,
        animationSpec = infiniteRepeatable(tween(800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label         = "blink",
    )
    // До 0.6 значок поднимается и растёт, дальше сжимается и гаснет
    val progress = exitProgress.value
    // Normalises the first 60% of the exit to 0..1. For example, progress 0.3 gives scale 0.5.
    val scale = progress / 0.6f
    var glow = 1f
    // The badge rises 35dp over the first phase and then stays up. At progress 0.3 it sits 17.5dp
    // up.
    val offsetY = scale.coerceIn(0f, 1f) * -35f
    // Size grows from 1x to 1.8x by progress 0.6, then shrinks linearly to 0 at progress 1. For
    // example, 0.3 gives 1.4 and 0.8 gives (1 − 0.5) × 1.8 = 0.9.
    val grow = if (progress <= 0.6f) {
        scale * 0.8f + 1f
    } else {
        (1f - (progress - 0.6f) / 0.4f) * 1.8f
    }
    // Between progress 0 (exclusive) and 0.6, glow stays at 1, so the blink stops as soon as the
    // exit starts. After 0.6 it fades out with the shrink, reaching 0.5 at progress 0.8.
    if (progress <= 0.6f) {
        if (progress == 0f) glow = alphaAnim.value
    } else {
        glow = 1f - (progress - 0.6f) / 0.4f
    }
    // Scale is clamped to at least 0.01 because grow reaches exactly 0 at progress 1.
    Box(
        modifier = modifier
            .offset(y = offsetY.dp)
            .scale(if (grow < 0.01f) 0.01f else grow)
            .size(18.dp)
    ) {
        // The blurred copy under the sharp one gives the glow, and both use the same alpha.
        Canvas(modifier = Modifier
            .matchParentSize()
            .blur(6.dp)
        ) {
            drawEnvelopeIcon(this, Palette.normal.copy(alpha = glow), size.width)
        }
        Canvas(modifier = Modifier.matchParentSize()) {
            drawEnvelopeIcon(this, Palette.normal.copy(alpha = glow), size.width)
        }
    }
}

// ── 3. Модал: последнее входящее сообщение ────────────────────────────────
@Composable
fun drawTopAlert() {
    // Only the newest popup message is shown, and nothing at all when none waits.
    val latest = InboxRepository.popupMessages.value.firstOrNull() ?: return
    val id = latest.id
    val context = LocalContext.current
    // Keyed by id, so a new newest message resets visibility to false. For one frame
    // drawActionButtons then leaves composition and drops its remembered checkbox and pop state.
    var visible by remember(id) { mutableStateOf(false) }
    // Flips to visible after the first composition for this id, so the dialog appears one frame
    // later with fresh state.
    LaunchedEffect(id) { visible = true }
    if (!visible) return

    // The dialog has no dismiss path of its own. The OK handler is the only exit, and it passes
    // the checkbox value on with the message and context.
    drawActionButtons(
        message = latest,
        onOK    = { dontShowAgain -> UpdateCallback(6, latest, context)(dontShowAgain) },
    )
}

// ── 4. Элемент списка сообщений ───────────────────────────────────────────
@Composable
fun drawAlertItem(
    message:  AppMessage,
    expanded: Boolean,
    onClick:  () -> Unit,
) {
    val context = LocalContext.current
    // Only the exact state "new" counts as unread. Any other state, null included, renders as
    // read.
    val unread = message.state == "new"
    val accentColor = when (message.severity) {
        "critical" -> Palette.critical
        "warning"  -> Palette.warning
        else       -> Palette.normal
    }
    // createdAt must be an ISO-8601 instant such as one ending in Z. A null or malformed value
    // yields an empty string, and the date line is then hidden.
    val timeStr = try {
        Instant.parse(message.createdAt)
            .let { AppMessage.timeFormatter.format(it) }
    } catch (_: Exception) { "" }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.cardBackground)
            .border(1.dp, Palette.cardBorder, RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .padding(13.dp)
            .animateContentSize(),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The unread slot is 16dp so the blurred halo fits. Read messages shrink it to the
            // bare 9dp dot.
            Box(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(if (unread) 16.dp else 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (unread) {
                    Box(
                        modifier = Modifier
                            .size(16.dp)
                            .blur(4.dp)
                            .background(accentColor.copy(alpha = 0.9f), CircleShape)
                    )
                }
                // Read messages keep the dot at 30% alpha in the severity colour instead of
                // removing it.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .background(accentColor.copy(alpha = if (unread) 1f else 0.3f), CircleShape)
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text  = message.title,
                    color = if (unread) Palette.textBright else Palette.text,
                    style = TextStyle(
                        fontSize   = 15.sp,
                        fontWeight = if (unread) FontWeight.Bold else FontWeight.Medium,
                        fontFamily = AppFonts.main,
                        lineHeight = 20.sp,
                    ),
                )
                // Дата
                if (timeStr.isNotEmpty()) {
                    Text(
                        text  = timeStr,
                        color = Palette.textMuted,
                        style = TextStyle(fontSize = 11.sp, fontFamily = AppFonts.mono),
                    )
                }
            }
            if (unread) {
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .clip(AppShapes.pill)
                        .border(1.dp, Palette.normal.copy(alpha = 0.5f), AppShapes.pill)
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                ) {
                    Text(
                        text  = "новое",
                        color = Palette.normal,
                        style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = AppFonts.main),
                    )
                }
            }
            Spacer(modifier = Modifier.width(6.dp))
            // The chevron points down when collapsed and is rotated 180° to point up when
            // expanded.
            Canvas(
                modifier = Modifier
                    .padding(top = 5.dp)
                    .size(12.dp)
                    .rotate(if (expanded) 180f else 0f)
            ) {
                val chevron = Path().apply {
                    moveTo(size.width * 0.2f, size.height * 0.35f)
                    lineTo(size.width / 2f, size.height * 0.65f)
                    lineTo(size.width * 0.8f, size.height * 0.35f)
                }
                drawPath(chevron, Palette.textMuted, style = Stroke(size.width * 0.12f, cap = StrokeCap.Round))
            }
        }
        // Тело и кнопка (только в раскрытом состоянии)
        if (expanded) {
            Spacer(modifier = Modifier.height(10.dp))
            // The 19dp start padding equals the 9dp dot plus the 10dp spacer, so the body lines up
            // under the title of a read item.
            Text(
                text     = message.body,
                modifier = Modifier.padding(start = 19.dp),
                color    = Palette.text,
                style    = TextStyle(fontSize = 13.sp, fontFamily = AppFonts.main, lineHeight = 20.sp),
            )
            val url = message.httpUrl
            if (url != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Box(modifier = Modifier.padding(start = 19.dp)) {
                    // enable = false picks the compact link style: wrap width, radius 10, 9dp
                    // vertical padding, 13sp text.
                    drawDetailsLink(
                        label   = message.urlLabel,
                        enable  = false,
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                    )
                }
            }
        }
    }
}

// ── 5. Нижняя панель со списком сообщений ─────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun drawAlertDialog(
    onDismiss:  () -> Unit,
) {
    val context = LocalContext.current
    val messages = InboxRepository.messages.value
    // The unread count shown above the list uses the same "new" test as drawAlertItem.
    val pending = messages.count { it.state == "new" }
    // Holds the ids of expanded rows across recompositions. Several rows can be open at once, and
    // duplicate ids would expand together.
    val expandedIds = remember { mutableStateOf(emptySet<Int>()) }

    // skipPartiallyExpanded opens the sheet straight to full height. onDismiss runs on swipe-down
    // or a tap outside.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState       = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape            = AppShapes.sheet,
        containerColor   = Palette.sheetBackground,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // An empty inbox shows the placeholder instead of a list.
            if (messages.isEmpty()) {
                drawEmptyState()
            } else {
                if (pending > 0) {
                    // Shown only when at least one message is unread. With zero, no count line
                    // appears.
                    Text(text = pending.toString(), color = Palette.normal, style = textStyle)
                }
                messages.forEach { message ->
                    val expanded = message.id in expandedIds.value
                    // Toggles this id in the expanded set; a new message that expands is acked as read.
                    drawAlertItem(
                        message  = message,
                        expanded = expanded,
                        onClick  = { ServerRowCallback(message, context, expandedIds, 2)() },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }
}

// ── 6. Кнопка «Подробнее» ссылкой ────────────────────────────────────────
@Composable
fun drawDetailsLink(
    label:  String?,
    enable: Boolean = true,
    onClick: () -> Unit,
) {
    // enable = true is the full-width modal button: radius 12, 12dp vertical padding, 14sp text.
    val radius = if (enable) 12.dp else 10.dp
    Row(
        modifier = (if (enable) Modifier.fillMaxWidth() else Modifier)
            .clip(RoundedCornerShape(radius))
            .border(1.dp, Palette.normal.copy(alpha = 0.45f), RoundedCornerShape(radius))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = if (enable) 12.dp else 9.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null or empty label falls back to the default caption, and the arrow prefix is always
        // added.
        Text(
            text  = "↗ ${(label?.takeIf { it.isNotEmpty() } ?: "Подробнее")}",
            color = Palette.normal,
            style = TextStyle(
                fontSize   = if (enable) 14.sp else 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFonts.main,
            ),
        )
    }
}

/**
 * Renders one message as a modal card that scales in. It offers an optional don't-show-again
 * checkbox and reports the checkbox state through onOK when OK is tapped.
 */
@Composable
fun drawActionButtons(
    message: AppMessage,
    onOK:    (Boolean) -> Unit,
) {
    // Both states are remembered without keys, so they reset only when this composable leaves
    // composition, as drawTopAlert forces on a new message id.
    val dontShowAgain = remember { mutableStateOf(false) }
    val opened = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Setting opened after the first frame makes popScale spring from 0.92 to 1 instead of
    // starting at full size.
    LaunchedEffect(Unit) { opened.value = true }
    val popScale = animateFloatAsState(
        targetValue   = if (opened.value) 1f else 0.92f,
        animationSpec = spring(dampingRatio = 0.82f, stiffness = 520f),
        label         = "pop",
    )
    val accentColor = when (message.severity) {
        "warning"  -> Palette.warning
        "critical" -> Palette.critical
        else       -> Palette.normal
    }

    // "ok_snooze" puts snoozeDays into the caption, and "ok_dismiss" uses a fixed caption. Any
    // other value, null included, hides the checkbox and keeps OK pushed right by a weighted
    // spacer.
    val secondaryLabel = when (message.buttons) {
        "ok_snooze"  -> "Не показывать ${message.snoozeDays} дн."
        "ok_dismiss" -> "Больше не показывать"
        else         -> null
    }

    // The empty onDismissRequest means back presses and outside taps leave the dialog open, so OK
    // is the only way out. Turning off the platform default width lets the card size to its
    // content.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The scale is applied in graphicsLayer, so the pop changes only drawing, not layout.
        Column(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = popScale.value
                    scaleY = popScale.value
                }
                .clip(RoundedCornerShape(16.dp))
                .background(Palette.cardBackground)
                .border(1.dp, accentColor, RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Text(text = message.title, color = Palette.textBright, style = textStyle)
            Spacer(modifier = Modifier.height(10.dp))
            Text(text = message.body, color = Palette.text, style = textStyle)
            val linkUrl = message.httpUrl
            if (linkUrl != null) {
                Spacer(modifier = Modifier.height(10.dp))
                drawDetailsLink(
                    label   = message.urlLabel,
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl))) },
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The whole row toggles the checkbox, not just the indicator square.
                if (secondaryLabel != null) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { dontShowAgain.value = !dontShowAgain.value },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        drawIndicator(dontShowAgain.value)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = secondaryLabel, color = Palette.textMuted, style = textStyle)
                    }
                } else {
                    Spacer(modifier = Modifier.weight(1f))
                }
                // OK uses the severity accent, the same colour as the card border.
                Text(
                    text     = "OK",
                    modifier = Modifier.clickable { onOK(dontShowAgain.value) },
                    color    = accentColor,
                    style    = textStyle,
                )
            }
        }
    }
}

// ── 7. Иконка конверта ────────────────────────────────────────────────────
fun drawEnvelopeIcon(
    scope: DrawScope, tint: Color, size: Float,
) {
    // The envelope body is 72% as tall as it is wide and centred vertically. For size 44 that
    // gives height 31.68 and top 6.16.
    val sh = size * 0.72f
    val top = (size - sh) / 2f
    // Stroke width is 9% of size (3.96 at 44). The stroke is centred on the outline, so half of it
    // falls outside the rectangle.
    val stroke = Stroke(size * 0.09f, cap = StrokeCap.Round)
    val radius = size * 0.14f
    scope.drawRoundRect(
        color        = tint,
        topLeft      = Offset(0f, top),
        size         = Size(size, sh),
        cornerRadius = CornerRadius(radius, radius),
        style        = stroke,
    )
    // The flap starts 6% in from each side, 16% of the body height below its top. It meets at the
    // horizontal centre, 56% of the body height down, forming the V.
    val margin = size * 0.06f
    val flapTop = top + sh * 0.16f
    val path = Path().apply {
        moveTo(margin, flapTop)
        lineTo(size / 2f, top + sh * 0.56f)
        lineTo(size - margin, flapTop)
    }
    scope.drawPath(path, tint, style = stroke)
}
}
