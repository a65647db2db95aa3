/*
 * Bumps the counter by one after a 300 millisecond pause.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun CounterTicker(counter: MutableState<Int>) {
    delay(300)
    counter.value += 1
}
