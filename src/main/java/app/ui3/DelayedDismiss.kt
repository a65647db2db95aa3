/*
 * Marks dismissed at once, then calls onDone after 2.7 seconds if not visible.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun DelayedDismiss(visible: Boolean, onDone: Function0<Unit>, dismissed: MutableState<Boolean>) {
    dismissed.value = true
    if (!visible) {
        delay(2700)
        onDone()
    }
}
