/*
 * Builds the scrollable server picker sheet. It is an Auto-select card followed by one card per
 * server, grouped under section headers. A hint shows when the saved manual pick is blank or
 * absent from the loaded server list. Taps go to onSelect: the auto card passes three nulls, and
 * server rows go through ServerRowCallback with selectionState. Ping values come from the shared
 * pings state, so updating that map recomposes the rows with new numbers.
 */
package app.ui3

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.theme.Dimens
import app.theme.Palette
import app.vpn.AppPrefs
import app.vpn.ServerRowCallback
import app.vpn.ui.VpnScreens

class ServerSelectionSheet(
    val servers: List<ServerItem>,
    val autoSelect: Boolean,
    val onSelect: (Any?, Any?, Any?) -> Unit,
    val selectedServer: String,
    val pings: MutableState<Map<String, Int>>,
    val selectionState: MutableState<Boolean>
) {

    @Composable
    fun ColumnScope.invoke() {
        // True when a server is picked manually but its id is blank or missing from a non-empty loaded list.
        val showStalePickHint = remember(servers) {
            if (AppPrefs.isAutoSelectServer) return@remember false
            val stale = AppPrefs.selectedServerUid
            if (stale.isBlank()) return@remember true
            val loaded = VpnScreens.loadServerList()
            // An empty loaded list gives false, so nothing shows before the first config load.
            // With a saved uid "a" and a loaded list [b, c], none() returns true and the hint
            // appears.
            if (loaded.isEmpty()) false else loaded.none { it.uid == stale }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = Dimens.horizontalPadding)
                .padding(bottom = 26.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Сервер", color = Palette.textPrimary, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(12.dp))
            // Shown above the auto card so the user sees it before choosing.
            if (showStalePickHint) {
                Text(
                    "Выбранный сервер больше не доступен — выберите другой.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Palette.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            ServerCard(
                name = "Автовыбор",
                location = "перебор лучшей цепочки — рекомендуется",
                selected = autoSelect,
                ping = null,
                showPing = false,
                onClick = remember(onSelect) { { onSelect(null, null, null) } }
            )

            // Headers appear only on group changes in list order, so servers must arrive sorted by
            // group. For groups A, B, A you get three headers. A first server with an empty group
            // gets no header, because it matches the initial "".
            var currentGroup = ""
            servers.forEach { server ->
                // A section header precedes each run of servers from a new group.
                if (server.group != currentGroup) {
                    currentGroup = server.group
                    Text(
                        currentGroup,
                        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
                        color = Palette.sectionHeader,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Null when no ping has been recorded for this uid yet.
                val ping = pings.value[server.uid]
                ServerCard(
                    name = server.name,
                    location = "",
                    selected = !autoSelect && selectedServer == server.uid,
                    ping = ping,
                    showPing = server.host.isNotEmpty(),
                    onClick = remember(server, onSelect) { ServerRowCallback(server, onSelect, selectionState, 4) as () -> Unit }
                )
            }
            // Placed after the auto card so that option stays reachable with no servers.
            if (servers.isEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Список серверов появится после обновления конфигурации (первое подключение).",
                    color = Palette.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
