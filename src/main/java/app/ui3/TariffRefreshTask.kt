/*
 * Runs TariffLoader on the IO dispatcher, then clears loadingState after load returns, so the flag
 * drops only once tariffsState has been set.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Фоновый запрос списка тарифов; по завершении снимает флаг загрузки. */
internal class TariffRefreshTask(
    private val tariffsState: MutableState<List<Tariff>?>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            TariffLoader(tariffsState).load()
        }
        loadingState.value = false
    }
}
