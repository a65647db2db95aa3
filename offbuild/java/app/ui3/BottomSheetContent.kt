package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.theme.Dimens
import app.theme.Palette
import app.util.Formats
import app.vpn.AppPrefs
import app.vpn.DispatchFunction

// Content of the modal bottom sheets: kind 0 is the device linking sheet, any other kind is the settings sheet.
class BottomSheetContent(private val kind: Int, private val first: Any?, private val second: Any?) :
    Function3<C.u_2, R.q_2, Int, Unit> {
    /**
     * Kind 0 expects first to be a Context and second a () -> Unit; any other kind expects two
     * MutableState<Boolean>. A mismatch throws ClassCastException at the casts below.
     */
    override fun invoke(scope: C.u_2, composer: R.q_2, changed: Int) {
        val empty = R.m_2.a
        val base = d0.l_2.a
        when (kind) {
            0 -> {
                // When the low bits of changed (mask 0x11) equal 16 and composer.B() holds, P()
                // runs instead and nothing else in this branch executes. The settings branch uses
                // the same check.
                if ((changed and 0x11) == 16 && composer.B()) {
                    composer.P()
                } else {
                    val modifier = androidx.compose.foundation.layout.b_2.j(
                        androidx.compose.foundation.layout.b_2.i(base, Dimens.sheetPadding, 0.0f, 2),
                        0.0f, 0.0f, 0.0f, 30f, 7
                    )
                    val ctx = first as Context
                    // This cast is unchecked, so a lambda with another shape fails only when it is
                    // invoked.
                    val setURL = second as () -> Unit
                    val measurePolicy = C.r_2.a(C.j.c, d0.b_2.l, composer, 0)
                    val keyHash = composer.P
                    val locals = composer.m()
                    val materialized = d0.a_2.c(composer, modifier)
                    val factory = C0.i_2.b
                    composer.Z()
                    if (composer.O) {
                        composer.l(factory)
                    } else {
                        composer.i0()
                    }
                    R.e_2.P(composer, C0.i_2.e, measurePolicy)
                    R.e_2.P(composer, C0.i_2.d, locals)
                    val setKeyHash = C0.i_2.f
                    if (composer.O || composer.K() != keyHash) {
                        w.a_2.g(keyHash, composer, keyHash, setKeyHash)
                    }
                    R.e_2.P(composer, C0.i_2.c, materialized)
                    val typographyLocal = O.v1_2.a
                    val titleStyle = (composer.k(typographyLocal) as O.u1_2).f
                    O.p1_2.b("Привязать устройство", null, Palette.textPrimary, 0L, null, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 6, 0, 65530)
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(base, 6f))
                    val bodyStyle = (composer.k(typographyLocal) as O.u1_2).k
                    O.p1_2.b("Привяжите устройство к вашей подписке — способ на выбор.", null, Palette.textSecondary, 0L, null, 0L, null, 0L, 0, false, 0, 0, bodyStyle, composer, 6, 0, 65530)
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(base, 16f))
                    // Every V(key) in this method is closed by q(false) before the next one opens.
                    // Keep the pairs balanced when adding or removing rows.
                    composer.V(1577766676)
                    // `or` rather than `||` makes both h(ctx) and f(setURL) run every time, even
                    // when the first already reports a change. The three blocks below rely on the
                    // same rule.
                    val telegramChanged = composer.h(ctx) or composer.f(setURL)
                    var telegramClick = composer.K()
                    if (telegramChanged || telegramClick === empty) {
                        // The third argument selects the link method and matches the row it
                        // serves: 0 Telegram, 1 VK, 2 Google, 3 QR code. Keep the numbers aligned
                        // with the labels if rows are reordered.
                        telegramClick = LinkMethodAction(ctx, setURL, 0)
                        composer.f0(telegramClick)
                    }
                    composer.q(false)
                    ComposeScreens.LinkOption("✈", "Через Telegram", "бот привяжет устройство к аккаунту", telegramClick as () -> Unit, composer, 438)
                    val spacing = 10f
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(base, spacing))
                    composer.V(1577772232)
                    val vkChanged = composer.h(ctx) or composer.f(setURL)
                    var vkClick = composer.K()
                    if (vkChanged || vkClick === empty) {
                        vkClick = LinkMethodAction(ctx, setURL, 1)
                        composer.f0(vkClick)
                    }
                    composer.q(false)
                    ComposeScreens.LinkOption("Ⓥ", "Через VK", "вход по VK ID", vkClick as () -> Unit, composer, 438)
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(base, spacing))
                    composer.V(1577777868)
                    val googleChanged = composer.h(ctx) or composer.f(setURL)
                    var googleClick = composer.K()
                    if (googleChanged || googleClick === empty) {
                        googleClick = LinkMethodAction(ctx, setURL, 2)
                        composer.f0(googleClick)
                    }
                    composer.q(false)
                    ComposeScreens.LinkOption("Ⓖ", "Через Google", "вход по Google-аккаунту", googleClick as () -> Unit, composer, 438)
                    C.c_2.a(composer, androidx.compose.foundation.layout.c_2.d(base, spacing))
                    composer.V(1577784018)
                    val qrChanged = composer.h(ctx) or composer.f(setURL)
                    var qrClick = composer.K()
                    if (qrChanged || qrClick === empty) {
                        qrClick = LinkMethodAction(ctx, setURL, 3)
                        composer.f0(qrClick)
                    }
                    composer.q(false)
                    ComposeScreens.LinkOption("▦", "По QR-коду", "сканировать код со второго устройства", qrClick as () -> Unit, composer, 438)
                    composer.q(true)
                }
            }
            else -> {
                val policy = R.S_2.f
                if ((changed and 0x11) == 16 && composer.B()) {
                    composer.P()
                } else {
                    val modifier = s1.i_2.n(
                        androidx.compose.foundation.layout.b_2.j(
                            androidx.compose.foundation.layout.b_2.i(base, Dimens.sheetPadding, 0.0f, 2),
                            0.0f, 0.0f, 0.0f, 30f, 7
                        ),
                        s1.i_2.j(composer)
                    )
                    // Both casts are unchecked on the Boolean element type, so a state of the
                    // wrong type fails only when its value is read.
                    val showReset = first as MutableState<Boolean>
                    val showReboot = second as MutableState<Boolean>
                    val measurePolicy = C.r_2.a(C.j.c, d0.b_2.l, composer, 0)
                    val keyHash = composer.P
                    val locals = composer.m()
                    val materialized = d0.a_2.c(composer, modifier)
                    val factory = C0.i_2.b
                    composer.Z()
                    if (composer.O) {
                        composer.l(factory)
                    } else {
                        composer.i0()
                    }
                    R.e_2.P(composer, C0.i_2.e, measurePolicy)
                    R.e_2.P(composer, C0.i_2.d, locals)
                    val setKeyHash = C0.i_2.f
                    if (composer.O || composer.K() != keyHash) {
                        w.a_2.g(keyHash, composer, keyHash, setKeyHash)
                    }
                    R.e_2.P(composer, C0.i_2.c, materialized)
                    val titleStyle = (composer.k(O.v1_2.a) as O.u1_2).f
                    O.p1_2.b("Настройки", null, Palette.textPrimary, 0L, null, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer, 6, 0, 65530)
                    ComposeScreens.SectionHeader("Основные", composer, 6)
                    // This is read from prefs on every run of this branch; an absent key shows
                    // notifications as on.
                    val showNotifications = AppPrefs.prefs.getBoolean("show_notifications", true)
                    composer.V(-468808436)
                    var notificationsToggle = composer.K()
                    if (notificationsToggle === empty) {
                        // No input is checked here, so this handler is built once and then reused
                        // as long as the cached value stays non-empty.
                        notificationsToggle = DispatchFunction(29)
                        composer.f0(notificationsToggle)
                    }
                    composer.q(false)
                    ComposeScreens.SwitchRow("Уведомления", "статус подключения в шторке", showNotifications, notificationsToggle as (Boolean) -> Unit, composer, 3126)
                    val checkUpdates = AppPrefs.updateChecksEnabled()
                    composer.V(-468796214)
                    var updatesToggle = composer.K()
                    if (updatesToggle === empty) {
                        updatesToggle = SettingsAction(0)
                        composer.f0(updatesToggle)
                    }
                    composer.q(false)
                    ComposeScreens.SwitchRow("Проверять обновления", "уведомлять о новых версиях", checkUpdates, updatesToggle as (Boolean) -> Unit, composer, 3126)
                    val restoreAfterReboot = AppPrefs.restoreAfterReboot()
                    composer.V(-468787891)
                    var rebootToggle = composer.K()
                    if (rebootToggle === empty) {
                        rebootToggle = SettingsAction(1)
                        composer.f0(rebootToggle)
                    }
                    composer.q(false)
                    ComposeScreens.SwitchRow("Восстанавливать VPN после перезагрузки", "подключать VPN после перезагрузки, если он был включён", restoreAfterReboot, rebootToggle as (Boolean) -> Unit, composer, 3126)
                    ComposeScreens.SectionHeader("Маршрутизация", composer, 6)
                    composer.V(-468758178)
                    var routingState = composer.K()
                    if (routingState === empty) {
                        // The routing state is seeded from AppPrefs.routingMode() only while the
                        // cache is empty. Later pref changes do not reach it until the cached
                        // value is gone.
                        routingState = R.e_2.H(AppPrefs.routingMode(), policy)
                        composer.f0(routingState)
                    }
                    val routingMode = routingState as MutableState<String>
                    composer.q(false)
                    val choices = listOf(
                        Pair("off", "Выкл"),
                        Pair("blacklist", "Только выбранные"),
                        Pair("whitelist", "Кроме выбранных")
                    )
                    val value = routingMode.value
                    composer.V(-468749190)
                    var routingSetter = composer.K()
                    if (routingSetter === empty) {
                        // This setter is created once and stays bound to the routingMode instance
                        // cached above.
                        routingSetter = StateSetter(routingMode, 3)
                        composer.f0(routingSetter)
                    }
                    composer.q(false)
                    ComposeScreens.ChoiceRow(choices, value, routingSetter as (String) -> Unit, composer, 3126)
                    composer.V(-468746864)
                    // The app picker appears only for "blacklist" or "whitelist"; any value other
                    // than "off" shows it.
                    if (routingMode.value != "off") {
                        val size = AppPrefs.selectedApps().size
                        // With 3 apps selected the label reads "Выбрать приложения (3)"; with none
                        // it shows no count.
                        val label = if (size > 0) {
                            "Выбрать приложения ($size)"
                        } else {
                            "Выбрать приложения"
                        }
                        composer.V(-468740740)
                        var pickAppsClick = composer.K()
                        if (pickAppsClick === empty) {
                            pickAppsClick = FlagResetter(showReset, 27)
                            composer.f0(pickAppsClick)
                        }
                        composer.q(false)
                        ComposeScreens.ActionButton(label, pickAppsClick as () -> Unit, composer, 48)
                    }
                    composer.q(false)
                    ComposeScreens.SectionHeader("Статистика", composer, 6)
                    ComposeScreens.HintText(
                        "Скачано: " + Formats.formatBytes(AppPrefs.downloadedBytes()) +
                            " · Загружено: " + Formats.formatBytes(AppPrefs.uploadedBytes()),
                        composer, 0
                    )
                    composer.V(-468716925)
                    var resetState = composer.K()
                    if (resetState === empty) {
                        // The counter starts at 0, and resetClick below is bound to this same
                        // cached state.
                        resetState = R.e_2.H(0, policy)
                        composer.f0(resetState)
                    }
                    val resetCounter = resetState as MutableState<Int>
                    composer.q(false)
                    composer.V(-468714131)
                    var resetClick = composer.K()
                    if (resetClick === empty) {
                        resetClick = FlagResetter(resetCounter, 28)
                        composer.f0(resetClick)
                    }
                    composer.q(false)
                    ComposeScreens.ActionButton("Сбросить статистику", resetClick as () -> Unit, composer, 54)
                    ComposeScreens.SectionHeader("Фоновая работа", composer, 6)
                    val context = composer.k(D0.b0_2.b) as Context
                    ComposeScreens.HintText("Чтобы VPN не отваливался в фоне — разреши работу без ограничений батареи.", composer, 6)
                    composer.V(-468690925)
                    // Unlike the settings handlers above, this one is rebuilt whenever context
                    // changes, so it never keeps an old Context.
                    val contextChanged = composer.h(context)
                    var batteryClick = composer.K()
                    if (contextChanged || batteryClick === empty) {
                        batteryClick = MenuActionHandler(context, 11)
                        composer.f0(batteryClick)
                    }
                    composer.q(false)
                    ComposeScreens.ActionButton("Не давать засыпать (батарея)", batteryClick as () -> Unit, composer, 6)
                    ComposeScreens.SectionHeader("Аккаунт", composer, 6)
                    if (AppPrefs.isLinked()) {
                        composer.V(-1643931846)
                        // getString can return null, so the fallback keeps username non-null.
                        val username = AppPrefs.prefs.getString("linked_username", "") ?: ""
                        // An empty or whitespace-only name shows the placeholder text instead.
                        val shownName = if (username.isBlank()) "аккаунт без имени" else username
                        // "%.2f" uses the default locale, so 1.5 GB prints as "1.50", or "1,50"
                        // where comma is the decimal separator.
                        ComposeScreens.HintText(
                            "Привязано: " + shownName + " · остаток " +
                                String.format("%.2f", AppPrefs.remainingGb()) + " ГБ",
                            composer, 0
                        )
                        composer.V(-468664351)
                        var unlinkClick = composer.K()
                        if (unlinkClick === empty) {
                            unlinkClick = FlagResetter(showReboot, 29)
                            composer.f0(unlinkClick)
                        }
                        composer.q(false)
                        ComposeScreens.ActionButton("Отвязать устройство", unlinkClick as () -> Unit, composer, 54)
                        composer.q(false)
                    } else {
                        composer.V(-1643643701)
                        ComposeScreens.HintText("Устройство не привязано к аккаунту.", composer, 6)
                        composer.q(false)
                    }
                    composer.q(true)
                }
            }
        }
    }
}
