/*
 * Runs FetchInvitePage on Dispatchers.IO and suspends until it finishes, so its network call and
 * its state and preference writes happen off the calling thread.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InvitePageLoader(
    val context: Context,
    val inviteUrl: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO, FetchInvitePage(context, inviteUrl))
    }
}
