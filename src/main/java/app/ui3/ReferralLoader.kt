/*
 * Loads referral statistics on Dispatchers.IO. Then, back on the caller's context, it clears the
 * loading flag and, if an invite URL is already held, starts a separate invite page refresh.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReferralLoader(
    val scope: CoroutineScope,
    val context: Context,
    val referralStats: MutableState<ReferralStats?>,
    val loading: MutableState<Boolean>,
    val inviteUrl: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO, FetchReferralStats(context, referralStats))
        // The flag is cleared once the fetch returns, including when it stored null.
        loading.value = false
        // Refresh the invite page only once a link is known
        if (inviteUrl.value.length > 0) {
            // Launched in the scope given to the constructor rather than the one passed to invoke,
            // so invoke returns without waiting for the refresh.
            scope.launch(block = InvitePageLoader(context, inviteUrl))
        }
    }
}
