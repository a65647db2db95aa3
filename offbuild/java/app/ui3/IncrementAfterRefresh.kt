package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Инкремент state после обновления на IO. */
fun IncrementAfterRefresh(
    ctx: Context,
    controller: AppController,
    counter: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.IO) { refreshOnIo(ctx, controller) }
    // Чтение ради инициализации списка
    list; counter.value = counter.value + 1
}
