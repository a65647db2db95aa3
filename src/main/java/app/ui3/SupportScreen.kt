/*
 * Renders the support sheet in Compose. SupportSheet keeps the ticket message and attach-logs flag
 * as remembered state and hands them to SupportCardContent. Below that it stacks two SupportScreen
 * instances in one padded column, mode 1 for sending logs and mode 2 for the send history, then a
 * button that sets showAbout. Each button gets a MenuActionHandler built from the context and an
 * integer and remembered per context, so recomposition reuses the same handler.
 */
package app.ui3

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.AppColors
import app.theme.AppShapes
import app.theme.Dim
import app.vpn.AppPrefs
import app.vpn.LogOutbox
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Column content. Mode 0 draws the about section, mode 1 the send-logs block, and any other value
 * the send history.
 */
class SupportScreen (
    val ctx: Context,
    val mode: Int
) {

    constructor (
        ctx: Context,
        first: MutableState<*>,
        second: MutableState<*>,
        third: MutableState<*>,
        fourth: MutableState<*>
    ) : this(ctx, 0)

    /**
     * Declared as a ColumnScope extension, so it must be called inside a Column, as SupportSheet
     * does via with(...) { invoke() }. Modes 1 and 2 emit their items straight into the caller's
     * column, while mode 0 opens its own scrolling, padded Column.
     */
    @Composable
    fun ColumnScope.invoke() {

        when (mode) {
            0 -> Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dim.screenPadding)
                    .padding(bottom = 30.dp)
            ) {
                Text("О программе", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(16.dp))
                Text("Nordwind", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(2.dp))
                Text(
                    "сборка 391 · 2.18.193",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(18.dp))
                // Each remember(ctx) builds its handler once per context, with a different integer
                // per row (5, 6, 7, then 8 for the update button).
                ComposeScreens.LinkOption(
                    "\u2708",
                    "Сообщество",
                    "t.me/example_chat",
                    remember(ctx) { MenuActionHandler(ctx, 5) }
                )
                ComposeScreens.LinkOption(
                    "\uD83C\uDF10",
                    "Сайт",
                    "project.example",
                    remember(ctx) { MenuActionHandler(ctx, 6) }
                )
                ComposeScreens.LinkOption(
                    "\u2708",
                    "Поддержка",
                    "t.me/example_support",
                    remember(ctx) { MenuActionHandler(ctx, 7) }
                )
                Spacer(Modifier.height(16.dp))
                ComposeScreens.ActionButton("Проверить обновления", remember(ctx) { MenuActionHandler(ctx, 8) })
                Spacer(Modifier.height(20.dp))
                Text(
                    "© 2025–2026 Nordwind Team",
                    modifier = Modifier.fillMaxWidth(),
                    color = AppColors.textMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // No wrapping layout here, so spacing and padding come from the caller's column, which
            // in SupportSheet has horizontal screen padding.
            1 -> {
                Text("Отправить логи", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Если что-то не работает — отправь логи, мы посмотрим, что случилось.",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(12.dp))
                // MenuActionHandler is passed where Button expects onClick, so it is a () -> Unit;
                // this one uses integer 9.
                Button(
                    onClick = remember(ctx) { MenuActionHandler(ctx, 9) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.rm,
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)
                ) {
                    Text("Отправить сейчас")
                }
            }

            else -> {
                Text("История отправок", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                // remaining() is called during composition, so the count shown is the value at the
                // last recomposition.
                Text(
                    "Сохранённых пакетов: ${LogOutbox.remaining()}",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                // Both values are used only as keys of the remember below, so the stored history
                // is parsed again only when either differs between compositions.
                val ds = LogCollector.sendingState.value
                val label = LogCollector.statusText.value

                // История перечитывается при смене состояния отправки; новые записи сверху.
                val hist = remember(ds, label) {
                    // Any parse failure, such as malformed JSON or a non-object element, yields an
                    // empty list and therefore the empty-history message.
                    try {
                        val raw = AppPrefs.logSendHistory
                        if (raw.isEmpty()) emptyList<LogHistItem>()
                        else {
                            // Walking indices from length-1 down to 0 turns a stored array of
                            // three entries into the order 2, 1, 0.
                            val arr = JSONArray(raw)
                            // Day.month hour:minute in the device locale; the formatter is created
                            // once per parse, not per row.
                            val fmt = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
                            (arr.length() - 1 downTo 0).map { i ->
                                val o = arr.getJSONObject(i)
                                // Missing fields have defaults: ok becomes false, via an empty
                                // string, and a missing or non-positive ts leaves the time blank
                                // instead of formatting the epoch.
                                val ts = o.optLong("ts", 0)
                                LogHistItem(
                                    o.optBoolean("ok", false),
                                    if (ts > 0) fmt.format(Date(ts)) else "",
                                    o.optString("via", "")
                                )
                            }
                        }
                    } catch (_: Exception) { emptyList<LogHistItem>() }
                }

                // The list is empty when the stored string is empty, the array has no elements, or
                // parsing failed.
                if (hist.isEmpty()) {
                    Text(
                        "Пока пусто — отправь логи, здесь появится результат.",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    // Only the first eight, which are the newest; with twelve stored entries this
                    // shows array indices 11 down to 4.
                    hist.take(8).forEach { item ->
                        val icon = if (item.ok) "\u2705" else "\u274C"
                        Text(
                            "$icon   ${item.time}   ${item.via}",
                            modifier = Modifier.padding(vertical = 3.dp),
                            color = if (item.ok) AppColors.textSecondary else AppColors.textPrimary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // The resend button appears only when the history is non-empty and the outbox
                    // still holds packets; its label repeats the count, and its handler uses
                    // integer 10.
                    if (LogOutbox.remaining() > 0) {
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = remember(ctx) { MenuActionHandler(ctx, 10) },
                            modifier = Modifier.fillMaxWidth(),
                            shape = AppShapes.rm,
                            colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent)
                        ) {
                            Text("Отправить ещё (${LogOutbox.remaining()})")
                        }
                    }
                }
            }
        }

    }
}

/**
 * The support sheet: the ticket form (SupportCardContent 1), then sending the logs and their
 * history (SupportScreen 1 and 2), and the row that opens the about section (SupportScreen 0).
 */
@Composable
fun SupportSheet(ctx: Context, onSent: () -> Unit, showAbout: MutableState<Boolean>) {
    // Both states live as long as this sheet stays in composition and are passed on as
    // MutableState, so SupportCardContent works on this one shared copy.
    val message = remember { mutableStateOf("") }
    val attachLogs = remember { mutableStateOf(false) }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The trailing () calls the invoke operator of the SupportCardContent object just built.
        SupportCardContent(ctx, onSent, message, attachLogs)()
        Column(Modifier.padding(horizontal = Dim.screenPadding).padding(bottom = 30.dp)) {
            // with supplies the SupportScreen as dispatch receiver while the enclosing Column
            // supplies the ColumnScope that invoke extends; the objects are rebuilt on each
            // composition and only hold ctx and mode.
            with(SupportScreen(ctx, 1)) { invoke() }
            Spacer(Modifier.height(20.dp))
            with(SupportScreen(ctx, 2)) { invoke() }
            // The click only sets showAbout to true; this sheet never draws mode 0 itself.
            ComposeScreens.ActionButton("О программе", remember { { showAbout.value = true } })
        }
    }
}
