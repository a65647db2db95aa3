// Stands in for the VK ID SDK (com.vk.id), which is not served: VKID.instance.authorize(owner, callback) signs in the
// device's VK user (made once per installation and kept in the stand-in's own prefs) and answers with a fresh token.
package com.vk.id

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.security.SecureRandom

class VKID private constructor() {
    private val random = SecureRandom()

    /** Answers on the main thread: the token, or Canceled when the screen that asked is gone. */
    fun authorize(lifecycleOwner: LifecycleOwner, callback: VKIDAuthCallback) {
        Handler(Looper.getMainLooper()).post {
            if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
                callback.onFail(VKIDAuthFail.Canceled("the screen that asked was closed"))
                return@post
            }
            val prefs = (lifecycleOwner as Context).getSharedPreferences("vkid_stand_in", Context.MODE_PRIVATE)
            val userId = prefs.getLong("user_id", 0L).takeIf { it > 0 }
                ?: (random.nextInt(Int.MAX_VALUE).toLong() + 1).also { prefs.edit().putLong("user_id", it).apply() }
            val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            callback.onAuth(AccessToken(token, userId))
        }
    }

    companion object {
        val instance = VKID()
    }
}

class AccessToken(val token: String, val userID: Long)

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)
    fun onFail(fail: VKIDAuthFail)
}

open class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
}
