package app.ui3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class AlertCounterJob(val receipt: ManualTerminalReceipt?, val alert: MutableState<Int>) {
    suspend fun run() {
        // With no receipt the counter never starts and keeps its value.
        if (receipt == null) return
        // Counts up once a second for as long as the job runs.
        while (true) { delay(1_000); alert.value = alert.value + 1 }
    }
}
