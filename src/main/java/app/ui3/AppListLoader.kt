/*
 * Loads the installed-app list on the IO dispatcher, then publishes it to appsState before
 * clearing loadingState. Both writes run back in the caller's coroutine context.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppListLoader(
    private val context: Context,
    private val appsState: MutableState<List<PickApp>>,
    private val loadingState: MutableState<Boolean>
) {
    suspend fun load() {
        val installed = withContext(Dispatchers.IO) {
            InstalledAppsLoader(context).load()
        }
        appsState.value = installed
        loadingState.value = false
    }
}
