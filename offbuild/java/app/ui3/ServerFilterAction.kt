/*
 * Sets or clears a server filter, and after setting one reselects the server if the current one
 * does not fit.
 */
package app.ui3

import androidx.compose.runtime.MutableState

internal class ServerFilterAction(
    private val clearFilter: Boolean,
    private val filter: String,
    private val servers: ArrayList<ServerEntry2>,
    private val selectedFilter: MutableState<String?>,
    private val selectedServer: MutableState<ServerEntry2?>
) : Function0<Unit> {
    override fun invoke() {
        val newFilter = if (this.clearFilter) {
            null
        } else {
            this.filter
        }
        this.selectedFilter.value = newFilter
        // Only true when a filter was set, because a cleared filter is null.
        if (this.selectedFilter.value == this.filter) {
            // Positive gb and days give "all", gb alone "gb", else "vpn"; no selection gives null
            // and forces reselection.
            val currentBadge = this.selectedServer.value?.let { entry ->
                if (entry.gb > 0 && entry.days > 0) {
                    "all"
                } else {
                    if (entry.gb > 0) "gb" else "vpn"
                }
            }
            if (currentBadge != this.filter) {
                // Takes the first server with a non-empty badge, else the first server, else null.
                this.selectedServer.value = this.servers.firstOrNull<ServerEntry2> {
                    serverEntry -> serverEntry.badge.length > 0
                } ?: this.servers.firstOrNull()
            }
        }
    }
}
