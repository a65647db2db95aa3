// Split from ChannelPickerContent.kt: nothing calls it, and confirmationButtonContent is defined nowhere.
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

/**
 * The shown text falls back to fixed wording when method or status is empty.
 */
class PendingConfirmationContent(
    private val method: String,
    private val status: String,
    private val onAction: () -> Unit,
) {

    /**
     * invoke is an operator, so an instance is called like a function from inside a Column's
     * content, passing that ColumnScope; the scope itself is never read, so the children simply
     * stack in the calling column. Method, status and onAction are fixed at construction, so
     * showing new values takes a new instance.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The heading wording is fixed and styled titleMedium; the status line further down reuses
        // the same wording when status is empty.
        Text(
            "Ожидание подтверждения",
            color = Palette.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        // The three spacers set the vertical gaps: 6 dp from heading to hint, 4 dp from hint to
        // status, and 10 dp from status to button.
        Spacer(Modifier.height(6.dp))
        // With no method named, the user is told to finish confirmation in the external app.
        val hint = if (method.isNotEmpty()) {
            "Способ: $method"
        } else {
            "Заверши подтверждение во внешнем приложении."
        }
        // Secondary text color keeps the hint visually below the heading and distinct from the
        // accent-colored status line.
        Text(
            hint,
            color = Palette.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(4.dp))
        // An empty status repeats the heading text rather than leaving a blank line.
        Text(
            if (status.isEmpty()) "Ожидание подтверждения" else status,
            color = Palette.accent,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The widest gap separates the text block from the action button.
        Spacer(Modifier.height(10.dp))
        // onAction is passed straight through, so each tap calls it directly with no state change
        // made here; the button spans the full width, and its label comes from
        // confirmationButtonContent.
        OutlinedButton(
            onClick = onAction,
            modifier = Modifier.fillMaxWidth(),
            content = confirmationButtonContent,
        )
    }
}
