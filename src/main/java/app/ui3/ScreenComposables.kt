/*
 * Shows a full-screen splash that traces an outline and fades in a randomly chosen quote, then
 * closes itself. PrivacyDialog flips a started flag in a LaunchedEffect, which drives two one-shot
 * animations, and runs an endless glow pulse. drawAccent stacks three canvases that each call
 * drawDashedOutline with the same fraction. drawDashedOutline builds four paths scaled from a
 * 470×264 grid and reveals each by a dash offset.
 */
package app.ui3

import android.graphics.DashPathEffect
import android.graphics.PathMeasure
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.toComposePathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppTypography
import app.theme.Palette
import kotlinx.coroutines.delay

/**
 * Each entry's punch becomes the gradient heading, body the main text and article the small
 * caption below.
 */
val quotes = listOf(
    ConstQuote("«Цензура запрещается.»",
        "Каждый имеет право свободно искать, получать и передавать информацию любым законным способом.",
        "Конституция РФ · статья 29"),
    ConstQuote("«Тайна переписки.»",
        "Каждый имеет право на тайну переписки, телефонных переговоров, почтовых, телеграфных и иных сообщений.",
        "Конституция РФ · статья 23"),
    ConstQuote("«Частная жизнь — неприкосновенна.»",
        "Сбор, хранение, использование и распространение информации о частной жизни лица без его согласия не допускаются.",
        "Конституция РФ · статья 24"),
)

@Composable
fun PrivacyDialog(visible: Boolean, onFinish: () -> Unit) {
    // Remembered so recompositions keep one quote; random() throws if the list is empty.
    val quote = remember { quotes.random() }
    var started by remember { mutableStateOf(false) }
    // Both animations start at 0 because started begins false; the outline traces over 1600 ms
    // while the text fades in over 700 ms, so the words settle first.
    val drawProgress by animateFloatAsState(if (started) 1f else 0f, tween(1600, easing = FastOutSlowInEasing), label = "draw")
    val contentAlpha by animateFloatAsState(if (started) 1f else 0f, tween(700), label = "txt")
    val glow = rememberInfiniteTransition(label = "glow")
    // Pulses between 0.65 and 1, reversing every 1500 ms, for as long as the dialog is composed.
    val glowAlpha = glow.animateFloat(
        initialValue = .65f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1500, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glowP",
    )
    // Keyed on Unit, so it runs once when the dialog enters; leaving composition cancels the
    // pending timeout.
    LaunchedEffect(Unit) {
        started = true
        // 4300 ms leaves the 1600 ms trace fully drawn for about 2.7 s before onFinish, gated on
        // visible.
        delay(4300)
        if (visible) onFinish()
    }

    val interactionSource = remember { MutableInteractionSource() }
    val headingStyle = AppTypography.heading.copy(
        brush = Brush.linearGradient(listOf(Palette.gradientStart, Palette.gradientMiddle)),
        fontSize = 26.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold,
    )

    // With a null indication the full-screen tap target shows no ripple; any tap calls onFinish at
    // once.
    Box(
        Modifier.fillMaxSize().background(Palette.background).clickable(interactionSource, null, onClick = onFinish),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 116 dp tall and 116 × 1.780303 ≈ 206.5 dp wide.
            drawAccent(drawProgress, glowAlpha.value, sizeEm = 116f)
            Spacer(Modifier.height(34.dp))
            // One alpha on this inner column fades the three texts together without touching the
            // outline.
            Column(
                Modifier.alpha(contentAlpha),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(quote.punch, textAlign = TextAlign.Center, style = headingStyle)
                Spacer(Modifier.height(12.dp))
                Text(
                    quote.body, color = Palette.bodyText, fontSize = 14.sp,
                    textAlign = TextAlign.Center, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    quote.article, color = Palette.captionText, fontSize = 11.sp,
                    fontWeight = FontWeight.Medium, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
fun drawAccent(fraction: Float, alpha: Float, sizeEm: Float) {
    val h = sizeEm
    // 1.780303 is 470 / 264, so the box matches the glyph grid and sx equals sy.
    val w = sizeEm * 1.780303f
    val gradient = Brush.linearGradient(listOf(Palette.gradientMiddle, Palette.gradientEnd))
    // The canvases paint in order, so the thin white line lands on top of the gradient and its
    // glow.
    Box(Modifier.height(h.dp).width(w.dp), contentAlignment = Alignment.TopStart) {
        // Blurred glow layer beneath the sharp outline
        Canvas(Modifier.fillMaxSize().blur((h * .14f).dp)) {
            // Blur radius is 14% of height (16.24 dp at 116); glow alpha is 55% of the pulse, so
            // 0.3575 to 0.55.
            drawDashedOutline(fraction, gradient, strokePx = size.height * .17f, alpha = alpha * .55f)
        }
        Canvas(Modifier.fillMaxSize()) {
            drawDashedOutline(fraction, gradient, strokePx = size.height * .14f)
        }
        Canvas(Modifier.fillMaxSize()) {
            // No brush, so the default white colour draws a thin core at 2% of height.
            drawDashedOutline(fraction, strokePx = size.height * .02f)
        }
    }
}

/**
 * A non-null brush takes priority over color, and alpha is applied only on the brush branch.
 */
fun DrawScope.drawDashedOutline(
    progress: Float, brush: Brush? = null,
    color: Color = Color.White, strokePx: Float, alpha: Float = 1f,
) {
    // Glyph coordinates are laid out on a 470×264 grid
    val sx = size.width / 470f
    // On a 470×264 px canvas both factors are 1; every grid point is scaled by them.
    val sy = size.height / 264f
    // A V: two diagonals meeting at the bottom.
    val p1 = Path().apply {
        moveTo(24f * sx, 24f * sy); lineTo(84f * sx, 238f * sy); lineTo(144f * sx, 24f * sy)
    }
    // A stem drawn bottom to top, then two curves that bow right and return to the stem at y 132.
    val p2 = Path().apply {
        moveTo(152f * sx, 238f * sy); lineTo(152f * sx, 24f * sy)
        quadraticBezierTo(238f * sx, 22f * sy, 238f * sx, 77f * sy)
        quadraticBezierTo(238f * sx, 132f * sy, 152f * sx, 132f * sy)
    }
    val p3 = Path().apply {
        moveTo(258f * sx, 238f * sy); lineTo(258f * sx, 24f * sy)
        lineTo(344f * sx, 238f * sy); lineTo(344f * sx, 24f * sy)
    }
    // A stem and curved bowl like p2, closing at x 362, then a diagonal leg to the bottom right.
    val p4 = Path().apply {
        moveTo(356f * sx, 238f * sy); lineTo(356f * sx, 24f * sy)
        quadraticBezierTo(442f * sx, 22f * sy, 442f * sx, 72f * sy)
        quadraticBezierTo(442f * sx, 120f * sy, 362f * sx, 122f * sy)
        lineTo(446f * sx, 238f * sy)
    }
    val clamped = progress.coerceIn(0f, 1f)
    for (path in listOf(p1, p2, p3, p4)) {
        val pm = PathMeasure()
        // forceClosed is false, so the length covers only the open stroke.
        pm.setPath(path.asAndroidPath(), false)
        val len = pm.length
        // A single dash of the path's length, offset to reveal only the drawn fraction
        val eff = if (clamped >= 1f) null
        else DashPathEffect(floatArrayOf(len, len), len * (1f - clamped)).toComposePathEffect()
        // A new stroke is built for each path because the dash effect depends on that path's
        // length.
        val stroke = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = eff)
        if (brush != null) drawPath(path, brush, alpha, style = stroke)
        else drawPath(path, color, style = stroke)
    }
}
