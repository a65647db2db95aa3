package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Инкремент state после работы на IO. */
fun IncrementAfterTask(
    ctx: Context,
    controller: AppController,
    newName: String,
    counter: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    withContext(Dispatchers.IO) { applyOnIo(ctx, controller, newName) }
    // Чтение ради инициализации списка
    list
    counter.value = counter.value + 1
}
