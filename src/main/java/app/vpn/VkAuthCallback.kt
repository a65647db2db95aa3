package app.vpn

import com.soltanex.MainActivity
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthCallback
import com.vk.id.VKIDAuthFail

/** VK ID's answer for [attempt]: the token and user go to the backend's finalize; a failure ends the attempt. */
class VkAuthCallback(private val activity: MainActivity, private val attempt: Attempt) : VKIDAuthCallback {
    override fun onAuth(accessToken: AccessToken) =
        activity.finalizeAuth(attempt, mapOf("access_token" to accessToken.token, "user_id" to accessToken.userID.toString()))

    override fun onFail(fail: VKIDAuthFail) = activity.reportAuthFailure(
        attempt, AuthFailure(if (fail is VKIDAuthFail.Canceled) AuthFailureKind.CANCELLED else AuthFailureKind.SDK_ERROR), fail.description,
    )
}
