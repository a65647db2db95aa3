package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Инкремент state после обновления на IO. */
fun IncrementAfterRefresh(
    ctx: Context,
    scope: AppController,
    a: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.IO) { refreshOnIo(ctx, scope) }
    // Чтение ради инициализации списка
    list; a.value = a.value + 1
}
