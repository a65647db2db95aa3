/*
 * Submitting a new name clears the name state, then launches IncrementAfterTask in the given scope
 * with the context, device, new name and pending state.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NameChangeHandler(private val scope: CoroutineScope, private val nameState: MutableState<String?>, private val context: Context, private val device: DeviceInfo, private val pendingState: MutableState<String?>) : (String) -> Unit {
    override fun invoke(newName: String) {
        nameState.value = null
        scope.launch(block = IncrementAfterTask(context, device, newName, pendingState))
    }
}
