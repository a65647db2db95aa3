package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Инкремент state после работы на IO. */
fun IncrementAfterWork(
    ctx: Context,
    controller: AppController,
    counter: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.IO) { workOnIo(ctx, controller) }
    // Чтение ради инициализации списка
    list; counter.value = counter.value + 1
}
