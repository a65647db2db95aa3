/*
 * Renders the app picker in the bottom sheet: a title, a hint whose wording depends on
 * excludeMode, a search field, and then either a spinner or the app list. The caller owns all
 * state and passes it in as MutableState. The field writes searchQuery, but the list shows appList
 * as given and never reads the query itself. Row taps and checkbox changes reach toggleApp through
 * ToggleCallback and ToggleHandler, which update selectedApps and save it under split_tunnel_apps.
 */
package app.ui3

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.Dimens
import app.theme.Palette
import app.vpn.AppPrefs

// Содержимое нижней панели выбора приложений для раздельного туннелирования.
internal fun SplitTunnelSheet(
    excludeMode: Boolean,
    appList: List<PickApp>,
    searchQuery: MutableState<String>,
    isLoading: MutableState<Boolean>,
    selectedApps: MutableState<Set<String>>,
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxSize()
            .padding(horizontal = Dimens.screenPadding)
            .padding(bottom = 12.dp),
    ) {
        Text(
            text = "Приложения",
            color = Palette.textPrimary,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(4.dp))
        // One selected set is used in both modes and only its meaning flips. With excludeMode set,
        // checked apps go through the VPN; otherwise they bypass it.
        Text(
            text = if (excludeMode) "Отмеченные идут ЧЕРЕЗ VPN, остальные — напрямую."
                   else "Отмеченные идут МИМО VPN (напрямую), остальные — через VPN.",
            color = Palette.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = SearchPlaceholder,
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Palette.textPrimary,
                unfocusedTextColor = Palette.textPrimary,
                cursorColor = Palette.accent,
                focusedBorderColor = Palette.accent,
                unfocusedBorderColor = Palette.border,
            ),
        )
        Spacer(Modifier.height(8.dp))
        // While loading, only the spinner is shown and the list is not composed at all.
        if (isLoading.value) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Palette.primary)
            }
        } else {
            // Weight 1f makes the list fill the column's remaining height below the header and
            // field, so it scrolls within that space.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Only the count is passed. AppItemsContent turns each index into a row by looking
                // it up in the same appList, so the two must be the same list.
                items(appList.size, itemContent = AppItemsContent(appList, selectedApps))
            }
        }
    }
}

// Добавляет или убирает пакет из выбранных и сразу сохраняет выбор в настройки.
internal fun toggleApp(checked: Boolean, app: PickApp, selectedApps: MutableState<Set<String>>) {
    // A new set is assigned rather than mutated, which triggers recomposition. Adding a package
    // that is already present, or removing one that is absent, yields an equal set. Example: {a}
    // with checked=true for b becomes {a, b}.
    selectedApps.value = if (checked) selectedApps.value + app.pkg else selectedApps.value - app.pkg
    // The whole current set is written each time, replacing the stored value, and apply saves it
    // asynchronously.
    AppPrefs.prefs.edit().putStringSet("split_tunnel_apps", selectedApps.value).apply()
}

/** The search field's placeholder. */
val SearchPlaceholder: @Composable () -> Unit = {
    Text("Поиск приложения…", color = Palette.textMuted)
}

/** A tap on an app's row flips its choice. */
internal class ToggleCallback(
    private val checked: Boolean,
    private val app: PickApp,
    private val selectedApps: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * checked holds the state at the moment this callback was remembered, so it is inverted here:
     * a row that was checked gets removed.
     */
    override fun invoke() = toggleApp(!checked, app, selectedApps)
}

/** The row's checkbox sets its choice. */
internal class ToggleHandler(
    private val checked: Boolean,
    private val app: PickApp,
    private val selectedApps: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * The value reported by the checkbox alone decides whether the package is added or removed.
     */
    override fun invoke(value: Boolean) = toggleApp(value, app, selectedApps)
}
