/*
 * Watches the server list size, including its first value, and bumps the counter after each
 * change; a newer change cancels a pending bump.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun CoroutineScope.ServerObserver(
    servers: MutableState<List<Any?>>,
    counter: MutableState<Int>
) {
    snapshotFlow<Int> { servers.value.size }
        .distinctUntilChanged()
        .collectLatest { CounterTicker(counter) }
}
