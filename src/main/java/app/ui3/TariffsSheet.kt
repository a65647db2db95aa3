/*
 * Builds the tariffs sheet from remembered states that helper code fills in and the composition
 * reads back. TariffsSheet starts TariffRefreshTask once with the tariffs and loading states. It
 * then shows a spinner, an error card or the tariff cards, depending on those states. A card click
 * stores its tariff in selected, and the pay action is handed the selected and paying state
 * objects, not their values. ReferralCard is emitted into the same scrolling column, follows the
 * same pattern for stats and the invite link, and opens the QR invite in a dialog driven by
 * showQr.
 */
package app.ui3

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.theme.AppShapes
import app.theme.Dimens
import app.theme.Palette
import app.vpn.AppPrefs

/** The "Тарифы" tab: the subscription, the tariffs (TariffRefreshTask) with the pay button (SheetButtonAction 1), the referral card. */
@Composable
fun TariffsSheet(ctx: Context) {
    val scope = rememberCoroutineScope()
    // Null means there is no list: once loading is false, null shows the error card instead of
    // tariff cards.
    val tariffs = remember { mutableStateOf<List<Tariff>?>(null) }
    val loading = remember { mutableStateOf(true) }
    val selected = remember { mutableStateOf<Tariff?>(null) }
    val paying = remember { mutableStateOf(false) }
    // Keyed on Unit, so the refresh starts once while the sheet stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { TariffRefreshTask(tariffs, loading).run() }
    Column(Modifier.padding(horizontal = Dimens.sheetPadding).padding(bottom = 30.dp).verticalScroll(rememberScrollState())) {
        Text("Тарифы", color = Palette.textPrimary, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        if (AppPrefs.isLinked()) {
            SubscriptionCard()
            Spacer(Modifier.height(12.dp))
        }
        val list = tariffs.value
        // Order matters here: while loading is true the spinner shows even if tariffs already
        // holds a list.
        when {
            loading.value -> CircularProgressIndicator(color = Palette.accent)
            list == null -> TariffsErrorCard()
            else -> {
                // An empty list draws no cards, and the pay button then stays disabled because
                // nothing can be selected.
                for (t in list) {
                    // The highlight comes from equality with the stored tariff. The click lambda
                    // is remembered per tariff, so each card keeps a stable callback across
                    // recompositions.
                    TariffCard(t, t == selected.value, remember(t) { { selected.value = t } })
                    Spacer(Modifier.height(8.dp))
                }
                // Opens the confirmation URL the backend returns; the account changes only when the backend says paid.
                Button(
                    remember { SheetButtonAction(selected, ctx, scope, paying) as () -> Unit },
                    Modifier.fillMaxWidth(),
                    enabled = selected.value != null && !paying.value,
                    shape = AppShapes.button,
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
                ) { Text("Оплатить") }
            }
        }
        Spacer(Modifier.height(20.dp))
        ReferralCard(ctx)
    }
}

/** One tariff: title and price, then days, gigabytes and badge; the selected one is outlined in the accent. */
@Composable
fun TariffCard(t: Tariff, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(AppShapes.rm).background(if (selected) Palette.selectedBackground else Palette.card)
            .border(1.dp, if (selected) Palette.accent else Palette.cardBorder, AppShapes.rm).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row {
            Text(t.title, Modifier.weight(1f), color = Palette.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text("${t.price} ₽", color = Palette.accent, style = MaterialTheme.typography.titleMedium)
        }
        // Zero counts and an empty badge drop out of the line. For example, days 30, gb 0 and
        // badge "" give "30 дн.", while days 30, gb 50 and badge "Хит" give "30 дн. · 50 ГБ ·
        // Хит"; all empty gives an empty line.
        val terms = listOfNotNull("${t.days} дн.".takeIf { t.days > 0 }, "${t.gb} ГБ".takeIf { t.gb > 0 }, t.badge.takeIf { it.isNotEmpty() })
        Text(terms.joinToString(" · "), color = Palette.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Referral stats (ReferralLoader), the invite link (SheetButtonAction 2 creates it) with copy and share, and the
 * QR invite (InviteScreen 2 opens InviteScreen 1 in a dialog).
 */
@Composable
fun ReferralCard(ctx: Context) {
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<ReferralStats?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Starts from the stored invite_page_url, so a saved link shows at once; a missing pref counts
    // as empty.
    val inviteUrl = remember { mutableStateOf(AppPrefs.prefs.getString("invite_page_url", "") ?: "") }
    val creating = remember { mutableStateOf(false) }
    val qrCode = remember { mutableStateOf("") }
    val showQr = remember { mutableStateOf(false) }
    // ReferralLoader receives both the effect's own scope and the remembered scope, together with
    // the inviteUrl state.
    LaunchedEffect(Unit) { ReferralLoader(scope, ctx, stats, loading, inviteUrl)(this) }
    Text("Пригласи друзей", color = Palette.textPrimary, style = MaterialTheme.typography.titleMedium)
    // Stats are shown only after they have loaded and only when they are marked linked.
    stats.value?.takeIf { it.linked }?.let { s ->
        Text(
            "Приглашено: ${s.total} · подключились: ${s.success} · бонус +${s.bonusGb} ГБ, +${s.bonusDays} дн.",
            color = Palette.textSecondary, style = MaterialTheme.typography.bodyMedium,
        )
    }
    // An empty URL shows the create button, which is disabled while creating is set.
    if (inviteUrl.value.isEmpty()) {
        TextButton(remember { SheetButtonAction(scope, creating, inviteUrl, ctx) as () -> Unit }, enabled = !creating.value, content = CreateInviteLinkButton)
    } else {
        LinkRow(ctx, inviteUrl)
        Row {
            TextButton(remember { ClipboardCopyAction(ctx, inviteUrl, 0) }, content = ShareLinkButton)
            // The QR button reports its code through the callback into qrCode and is given showQr,
            // which opens the dialog below.
            InviteScreen({ code: String -> qrCode.value = code }, inviteUrl.value, showQr, 2)()
        }
    }
    if (showQr.value) {
        // Both dismissing the dialog and the screen's own close callback clear showQr.
        Dialog({ showQr.value = false }) { InviteScreen(ctx, qrCode.value, { showQr.value = false }, 1)() }
    }
}
