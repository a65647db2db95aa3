package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Если [demoStatus] не задан — читает на IO-потоке готовое обновление и кладёт его в [pendingUpdate].
 */
internal suspend fun refreshPendingUpdate(
    demoStatus: String?,
    context: Context,
    pendingUpdate: MutableState<PendingUpdate?>,
) {
    // When demoStatus is non-null nothing is loaded and pendingUpdate keeps its current value.
    if (demoStatus == null) {
        pendingUpdate.value = withContext(Dispatchers.IO) { loadPendingUpdate(context) }
    }
}
