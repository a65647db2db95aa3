/*
 * Shows a cashback summary as one row: a weighted left column with the percentage heading and a
 * hint, and the traffic amount in the success colour on the right. The amount, percentage and
 * deadline are fixed vals, so each instance always draws the same numbers.
 */
package app.ui3

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.Palette

class TrafficCard(
    private val trafficGb: Float,
    private val cashbackPercent: Float,
    private val deadline: String,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the left column take the spare width, which keeps the traffic amount
            // pinned to the right edge.
            Column(Modifier.weight(1f)) {
                // "%.0f" rounds to a whole number, so 4.6 shows as "Кэшбэк 5%". String.format uses
                // the device's default locale.
                Text(
                    "Кэшбэк " + "%.0f".format(cashbackPercent) + "%",
                    color = Palette.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(3.dp))
                // An empty deadline drops the "до …" prefix, leaving only the accrual text.
                val hint = if (deadline.isNotEmpty()) {
                    "до $deadline · начисляется за трафик"
                } else {
                    "начисляется за трафик"
                }
                Text(
                    hint,
                    color = Palette.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // "%.1f" keeps one decimal, so 2.36 becomes "+2.4 ГБ". In locales that use a decimal
            // comma it reads "+2,4 ГБ".
            Text(
                "+" + "%.1f".format(trafficGb) + " ГБ",
                color = Palette.success,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
