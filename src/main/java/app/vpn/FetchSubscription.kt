package app.vpn

import app.net.route.ApiRouteClient
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchSubscription(activity: MainActivity, subscriptionId: String) {
    try {
        // A route whose answer is not 200 lets the next route try; when none answers 200, the last
        // answer (410, 403, 404 ...) is the backend's word.
        var last: ProtectedApiResponse? = null
        val response =
            ApiClient(ApiRouteClient(activity, 3)).request(
                "/sub2/" + subscriptionId,
                activity.getHwid(),
                { r -> last = r; DispatchFunction(13)(r) }
            ) ?: last
        val code = response?.code

        // The body is read only for HTTP 200. Any other code, or a null response, hands
        // FriendActivator an empty body.
        val body = if (code == 200 && response != null) {
            response.bodyText
        } else {
            ""
        }
        withContext(Dispatchers.Main) {
            FriendActivator(code, activity, subscriptionId, body).activate()
        }
    } catch (e: Exception) {
        // On any exception, FriendActivator is not called.
        withContext(Dispatchers.Main) {
            MainActivity.showErrorToast(activity, e)
        }
    }
}
