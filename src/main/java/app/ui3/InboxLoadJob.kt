package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Если [device] не задан — загружает данные на IO-потоке и кладёт результат в [cacheData].
 */
internal suspend fun loadInbox(
    device: String?,
    context: Context,
    cacheData: MutableState<PendingUpdate?>,
) {
    // When device is non-null nothing is loaded and cacheData keeps its current value.
    if (device == null) {
        cacheData.value = withContext(Dispatchers.IO) { loadPendingUpdate(context) }
    }
}
