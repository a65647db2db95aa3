package app.ui3

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf

/** Состояние сбора и отправки логов. */
object LogCollector {
    val pendingCount = mutableStateOf(0)
    val collectingState = mutableStateOf(false)
    val sendingState = mutableStateOf(false)
    /** Строка состояния сбора логов. */
    val statusText = mutableStateOf("")

    val progress = mutableStateOf(0)
    val failedState = mutableStateOf(false)
    val cancelledState = mutableStateOf(false)
    /** Метки этапов. */
    val stages = listOf("СЕЛ", "ВПНР", "САБ")
    /** Счётчики по этапам. */
    val stageCounts = mutableStateMapOf<String, Int>()

    /** Сброс счётчиков и флагов перед началом сбора логов. */
    fun startCollection() {
        // All three stage keys are reset to 0, even ones that were absent, so readers always find
        // every stage.
        stageCounts.clear(); for (s in stages) stageCounts[s] = 0
        progress.value = 0
        statusText.value = "Сбор логов…"
        // Sending and collecting are both raised together. failedState and cancelledState are
        // cleared so a previous attempt's outcome does not show.
        sendingState.value = true
        failedState.value = false
        cancelledState.value = false
        collectingState.value = true
    }

    /** Однострочное состояние («Сбор логов…»). */
    fun setStatus(text: String) { statusText.value = text }
}
