package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope

/** The invite button's load (SheetButtonAction kind 2): fetches the invite page URL into [url], then clears [loading]. */
class InvitePageUrlLoader(
    private val context: Context,
    private val url: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun invoke() {
        coroutineScope { InvitePageLoader(context, url).invoke(this) }
        loading.value = false
    }
}
