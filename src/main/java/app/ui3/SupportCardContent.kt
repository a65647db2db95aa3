/*
 * Renders one of two support views from a single composable callable whose constructor picks the
 * layout. One is a question row whose answer appears below it when an expanded flag is set. The
 * other is a sheet with a message field, an attach-logs checkbox and a send button. Each
 * constructor packs its arguments into the same untyped fields and fixes mode, and invoke reads
 * mode and casts the fields back. All state lives in MutableStates owned by the caller, and
 * SupportSheetContent supplies the sheet's placeholder and button content.
 */
package app.ui3

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppShapes

// Mode 0 draws an expandable question row, mode 1 draws the support sheet content.
@Suppress("UNCHECKED_CAST")
class SupportCardContent {
    /**
     * Only the constructors set this: 1 for the Context overload and 0 for the String overload.
     * invoke tests for 0 and treats every other value as the sheet.
     */
    val mode: Int
    val answerOrContext: Any?
    val prefixOrOnSent: Any?
    val state: MutableState<*>
    /**
     * The three Any? fields change type with mode: the mode-0 constructor stores Strings, the
     * mode-1 constructor stores a Context, a () -> Unit and a MutableState<Boolean>, and invoke()
     * casts them back to match.
     */
    val questionOrAttachLogs: Any?

    constructor(context: Context, onSent: () -> Unit, message: MutableState<String>, attachLogs: MutableState<Boolean>) {
        // mode has to agree with what the fields hold, because invoke casts them according to
        // mode; a mismatch would fail at those casts.
        mode = 1
        answerOrContext = context
        prefixOrOnSent = onSent
        state = message
        questionOrAttachLogs = attachLogs
    }

    /**
     * The arguments run answer, prefix, question, but the row shows the prefix first, then the
     * question, and the answer only below the row.
     */
    constructor(answer: String, prefix: String, question: String, expanded: MutableState<Boolean>) {
        mode = 0
        answerOrContext = answer
        prefixOrOnSent = prefix
        questionOrAttachLogs = question
        state = expanded
    }

    @Composable
    operator fun invoke() {
        when (mode) {
            0 -> {
                // Unchecked because of erasure: only MutableState itself is checked here, so a
                // state holding another type would fail later, when value is read as a Boolean.
                val expanded = state as MutableState<Boolean>
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(prefixOrOnSent as String, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the question the width left after the prefix, spacer and
                    // marker, which keeps the marker at the row's end and lets long questions
                    // wrap.
                    Text(questionOrAttachLogs as String, Modifier.weight(1f), color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    // This view only reads expanded to pick the em dash or plus marker; any
                    // toggling has to happen outside this class.
                    Text(if (expanded.value) "\u2014" else "+", color = AppColors.accent, style = MaterialTheme.typography.headlineSmall)
                }
                // The spacer and answer below are emitted after the row, so they are not part of it.
                if (expanded.value) {
                    Spacer(Modifier.height(10.dp))
                    Text(answerOrContext as String, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            else -> {
                // These casts mirror the mode-1 constructor: a Context, the sent callback, the
                // message text state and the attach-logs flag.
                val context = answerOrContext as Context
                val onSent = prefixOrOnSent as () -> Unit
                val message = state as MutableState<String>
                val attachLogs = questionOrAttachLogs as MutableState<Boolean>
                // The second padding adds 30 dp at the bottom, on top of the horizontal screen
                // padding.
                Column(Modifier.padding(horizontal = AppDimens.screenPadding).padding(bottom = 30.dp)) {
                    Text("Написать в поддержку", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(12.dp))
                    // Remembered, so the text field keeps the same callback across recompositions.
                    OutlinedTextField(
                        message.value,
                        remember { StateSetter(message, 4) },
                        Modifier.fillMaxWidth().height(140.dp),
                        placeholder = SupportSheetContent.messageLabel,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = AppColors.textPrimary,
                            unfocusedTextColor = AppColors.textPrimary,
                            focusedBorderColor = AppColors.highlight,
                            cursorColor = AppColors.accent,
                            unfocusedContainerColor = AppColors.surface,
                        ),
                    )
                    Spacer(Modifier.height(10.dp))

                    // Row with the "attach logs" caption and checkbox
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the caption column all the width the checkbox does not
                        // need, which pushes the checkbox to the row's end.
                        Column(Modifier.weight(1f)) {
                            Text("Приложить логи", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                            Text("помогает быстрее найти причину", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                        }
                        // The checked state reads attachLogs on each composition; changes go
                        // through a StateSetter that remember creates once for this place in the
                        // composition.
                        Checkbox(
                            attachLogs.value,
                            remember { StateSetter(attachLogs, 5) },
                            colors = CheckboxDefaults.colors(
                                checkedColor = AppColors.accent,
                                uncheckedColor = AppColors.textSecondary,
                                checkmarkColor = AppColors.textPrimary,
                            ),
                        )
                    }

                    Spacer(Modifier.height(16.dp))
                    // The send action is rebuilt when context or onSent changes and reused
                    // otherwise. message and attachLogs are passed as state objects, not as their
                    // current values.
                    Button(
                        remember(context, onSent) { SheetButtonAction(context, onSent, message, attachLogs) as () -> Unit },
                        Modifier.fillMaxWidth(),
                        shape = AppShapes.button,
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                        content = SupportSheetContent.sendButtonLabel,
                    )
                }
            }
        }
    }
}

/** The support sheet's placeholder and send button label. */
object SupportSheetContent {
    /**
     * Built once when the object is initialised, so the same lambda instance reaches
     * OutlinedTextField on every recomposition.
     */
    val messageLabel: @Composable () -> Unit = { Text("Опишите проблему…", color = AppColors.textMuted) }
    /**
     * Handed to Button as the content slot of the sheet's send button.
     */
    val sendButtonLabel = SendButton
}
