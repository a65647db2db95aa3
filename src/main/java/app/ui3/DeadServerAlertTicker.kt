/*
 * Bumps the counter once a second until its coroutine is cancelled; a null alert returns
 * immediately.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun DeadServerAlertTicker(source: DeadServerAlert?, counterState: MutableState<Int>) {
    if (source == null) return
    while (true) { delay(1000); counterState.value++ }
}
