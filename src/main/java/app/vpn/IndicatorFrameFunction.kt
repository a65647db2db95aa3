package app.vpn

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class IndicatorFrameFunction(val kind: Int, val time: Long) : Function1<Any?, Any?> {

    /**
     * kind picks the behaviour. 0 reports whether tick has reached time. 1 counts ticks
     * inclusively: time=5, tick=7 gives 3. Anything else draws, and time is then a packed colour.
     */
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val tick = value as Long
                return tick >= time
            }
            1 -> {
                val tick = value as Long
                return tick - time + 1L
            }
            else -> {
                val s = value as DrawScope
                // Stroke is 10% of the shorter side. At 48 px that is 4.8 px, and the arc inset is
                // 7.68 px.
                val strokeWidth = s.size.minDimension * 0.10f
                // Power symbol: an open arc inset from the edges plus a vertical bar through the gap.
                val rayLength = strokeWidth * 1.6f
                val color = Color(time.toULong())
                val style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
                // Starts at -60° and sweeps 300° clockwise, leaving a 60° gap centred on the top.
                s.drawArc(
                    color, -60f, 300f, false,
                    Offset(rayLength, rayLength),
                    Size(s.size.width - rayLength * 2, s.size.height - rayLength * 2),
                    style = style,
                )
                // headX equals tailX, so the bar is vertical through the gap.
                val headX = s.size.width / 2f
                val tailX = s.size.width / 2f
                s.drawLine(color,
                    Offset(headX, s.size.height * 0.06f),
                    Offset(tailX, s.size.height * 0.42f),
                    strokeWidth, StrokeCap.Round)
                return Unit
            }
        }
    }
}
