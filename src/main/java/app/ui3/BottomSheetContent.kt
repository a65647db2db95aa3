/*
 * Builds the body of a modal bottom sheet from a kind code and two untyped arguments, which invoke
 * casts to the types each branch needs. The linking branch lays out four option rows, each with a
 * click handler that is remembered against the context and the close callback. The settings branch
 * reads AppPrefs directly during composition. It uses counter states that are read but never
 * displayed, so writes made through the handlers trigger a recomposition that shows the new
 * values. The two MutableState arguments go to remembered button handlers, so those handlers act
 * on state objects supplied by the caller.
 */
package app.ui3

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.theme.Dimens
import app.theme.Palette
import app.util.Formats
import app.vpn.AppPrefs
import app.vpn.DispatchFunction

// Content of the modal bottom sheets: kind 0 is the device linking sheet, any other kind is the settings sheet.
/**
 * Kind 0 expects first to be a Context and second a () -> Unit; any other kind expects two
 * MutableState<Boolean>: the app picker's and the unlink confirmation's visibility.
 */
@Suppress("UNCHECKED_CAST")
class BottomSheetContent(private val kind: Int, private val first: Any?, private val second: Any?) {

    /**
     * Being an extension on ColumnScope, it can only be called where a ColumnScope receiver is
     * available; each branch then adds its own nested Column.
     */
    @Composable
    fun ColumnScope.invoke() {
        // Only kind 0 selects the linking sheet; 1, -1 or any other value falls through to
        // settings.
        when (kind) {
            0 -> {
                // These casts throw ClassCastException during composition if the arguments do not
                // match the kind; the function cast is checked only against the Function0
                // interface.
                val ctx = first as Context
                val close = second as () -> Unit
                Column(Modifier.padding(horizontal = Dimens.sheetPadding).padding(bottom = 30.dp)) {
                    Text("Привязать устройство", color = Palette.textPrimary, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(6.dp))
                    Text("Привяжите устройство к вашей подписке — способ на выбор.", color = Palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    // The third argument selects the link method and matches the row it serves:
                    // 0 Telegram, 1 VK, 2 Google, 3 QR code.
                    ComposeScreens.LinkOption("✈", "Через Telegram", "бот привяжет устройство к аккаунту", remember(ctx, close) { LinkMethodAction(ctx, close, 0) })
                    Spacer(Modifier.height(10.dp))
                    // Keying remember on ctx and close rebuilds each handler when either one
                    // changes and reuses it otherwise.
                    ComposeScreens.LinkOption("Ⓥ", "Через VK", "вход по VK ID", remember(ctx, close) { LinkMethodAction(ctx, close, 1) })
                    Spacer(Modifier.height(10.dp))
                    ComposeScreens.LinkOption("Ⓖ", "Через Google", "вход по Google-аккаунту", remember(ctx, close) { LinkMethodAction(ctx, close, 2) })
                    Spacer(Modifier.height(10.dp))
                    ComposeScreens.LinkOption("▦", "По QR-коду", "сканировать код со второго устройства", remember(ctx, close) { LinkMethodAction(ctx, close, 3) })
                }
            }
            else -> {
                // The cast checks only the MutableState interface, because the Boolean type
                // argument is erased, so a state holding another type would fail later, where its
                // value is used.
                val showAppPicker = first as MutableState<Boolean>
                val showUnlinkConfirm = second as MutableState<Boolean>
                // Padding is applied before verticalScroll, so the padding sits outside the
                // scrolled area and stays fixed while the content scrolls.
                Column(
                    Modifier.padding(horizontal = Dimens.sheetPadding).padding(bottom = 30.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text("Настройки", color = Palette.textPrimary, style = MaterialTheme.typography.headlineSmall)
                    ComposeScreens.SectionHeader("Основные")
                    // The switches show the prefs as read on each composition; the settings
                    // actions write them, and the counter makes the sheet read them again.
                    val writes = remember { mutableStateOf(0) }
                    // This bare read subscribes the composition to the counter; without it,
                    // incrementing the counter would not recompose and the switches would keep
                    // showing old values.
                    writes.value
                    // Runs the action first and only then bumps the counter, so the recomposition
                    // it triggers reads the prefs after the write; the action's return value is
                    // dropped.
                    val written = { action: (Boolean) -> Any?, v: Boolean -> action(v); writes.value++ }
                    // Reads the key directly with true as the default, so the switch shows on
                    // until something stores false.
                    ComposeScreens.SwitchRow("Уведомления", "статус подключения в шторке", AppPrefs.prefs.getBoolean("show_notifications", true)) { written(DispatchFunction(29), it) }
                    ComposeScreens.SwitchRow("Проверять обновления", "уведомлять о новых версиях", AppPrefs.isAutoUpdateCheck) { written(SettingsAction(0), it) }
                    ComposeScreens.SwitchRow("Восстанавливать VPN после перезагрузки", "подключать VPN после перезагрузки, если он был включён", AppPrefs.isVpnAutoStartOnBoot) { written(SettingsAction(1), it) }
                    ComposeScreens.SectionHeader("Маршрутизация")
                    // Seeded from AppPrefs only on first composition; while this state stays
                    // remembered, later changes to the pref made elsewhere are not picked up.
                    val routingMode = remember { mutableStateOf(AppPrefs.splitTunnelMode) }
                    val choices = listOf(
                        Pair("off", "Выкл"),
                        Pair("whitelist", "Только выбранные"),
                        Pair("blacklist", "Кроме выбранных")
                    )
                    ComposeScreens.ChoiceRow(choices, routingMode.value, remember { StateSetter(routingMode, 3) })
                    // The app picker appears for any mode other than "off".
                    if (routingMode.value != "off") {
                        // Example: three selected apps give "Выбрать приложения (3)", while an
                        // empty list drops the count.
                        val size = AppPrefs.splitTunnelApps.size
                        val label = if (size > 0) "Выбрать приложения ($size)" else "Выбрать приложения"
                        // remember without keys keeps the handler built with the first
                        // showAppPicker seen, even if a later composition passes another state
                        // object; the same holds for the key-less handlers below.
                        ComposeScreens.ActionButton(label, remember { FlagResetter(showAppPicker, 27) as () -> Unit })
                    }
                    ComposeScreens.SectionHeader("Статистика")
                    // Bumped by the reset, so the totals below are read again.
                    val resetCounter = remember { mutableStateOf(0) }
                    resetCounter.value
                    // Both totals are formatted again on every composition, so they change as soon
                    // as the reset counter forces one.
                    ComposeScreens.HintText(
                        "Скачано: " + Formats.formatBytes(AppPrefs.totalDownload) +
                            " · Загружено: " + Formats.formatBytes(AppPrefs.totalUpload)
                    )
                    ComposeScreens.ActionButton("Сбросить статистику", remember { FlagResetter(resetCounter, 28) as () -> Unit })
                    ComposeScreens.SectionHeader("Фоновая работа")
                    val context = LocalContext.current
                    ComposeScreens.HintText("Чтобы VPN не отваливался в фоне — разреши работу без ограничений батареи.")
                    // Keyed on context, so a different Context from LocalContext produces a new
                    // handler.
                    ComposeScreens.ActionButton("Не давать засыпать (батарея)", remember(context) { MenuActionHandler(context, 11) })
                    ComposeScreens.SectionHeader("Аккаунт")
                    if (AppPrefs.isLinked()) {
                        // getString is declared nullable, so the elvis turns null into an empty
                        // string; a blank name, including one of spaces only, shows the fallback
                        // label.
                        val username = AppPrefs.prefs.getString("linked_username", "") ?: ""
                        val shownName = if (username.isBlank()) "аккаунт без имени" else username
                        // String.format uses the default locale: 12.5 shows as 12.50, or as 12,50
                        // in locales that use a decimal comma.
                        ComposeScreens.HintText(
                            "Привязано: " + shownName + " · остаток " + String.format("%.2f", AppPrefs.remainingGb) + " ГБ"
                        )
                        ComposeScreens.ActionButton("Отвязать устройство", remember { FlagResetter(showUnlinkConfirm, 29) as () -> Unit })
                    } else {
                        ComposeScreens.HintText("Устройство не привязано к аккаунту.")
                    }
                }
            }
        }
    }
}
