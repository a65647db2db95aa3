/*
 * Fetches the invite status for this device. When the status is anything but "pending" and carries
 * a non-empty page URL that differs from the held one, it copies that URL into the shared state
 * and saves it under "invite_page_url"; a null status changes nothing.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import app.vpn.AppPrefs
import kotlinx.coroutines.CoroutineScope

class FetchInvitePage(
    val context: Context,
    val inviteUrl: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val status = ServerApi.fetchInvite(ServerApi.deviceId(context))
        if (status != null) {
            val url = status.pageUrl
            if (status.status != "pending" && url.length > 0) {
                // An equal URL skips both the state write and the preferences write.
                if (url != inviteUrl.value) {
                    inviteUrl.value = url
                    AppPrefs.prefs.edit().putString("invite_page_url", url).apply()
                }
            }
        }
    }
}
