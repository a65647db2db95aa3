/*
 * Dispatches a DeferredAction by kind, treating first and second as its two captured arguments and
 * casting each to the type that kind expects. Kinds 0-3 forward both to static helpers, kind 4
 * saves transport settings and then applies them, and kinds 6-8 write into a StateHolder. Any
 * other kind calls first with second as a ServerEntry2. The helper's result is returned for kinds
 * 0-3, and Unit for every other kind.
 */
package app.tasks

import android.content.Context
import android.content.Intent
import app.auth.AuthRequest
import app.prefs.PrefWriter
import app.runtime.StateHolder
import app.ui3.DeviceInfo
import app.ui3.ServerEntry2
import app.ui3.Tariff
import app.vpn.AppPrefs
import app.vpn.DebugLogger
import app.vpn.TransportSettings
import com.vk.id.VKID
import com.vk.id.internal.auth.AuthActivity
import com.vk.id.internal.auth.`AuthActivity$handleStartAuth$1`
import com.vk.id.internal.di.VKIDDeps
import com.vk.id.storage.InternalVKIDEncryptedSharedPreferencesStorage
import com.soltanex.MainActivity

// The kinds of DeferredAction whose names no file in the build defines: the VK ID SDK internals (0-3),
// TransportSettings and MainActivity.applyTransport (4), StateHolder, DeviceInfo, ServerEntry2, PrefWriter (6 on).
// DeferredAction's else branch throws for them.
internal fun DeferredAction.invokeWaiting(): Any? = when (kind) {
    0 -> VKID.c(first as VKIDDeps, second as VKID)
    1 -> AuthActivity.e(first as AuthActivity, second as Intent)
    2 -> `AuthActivity$handleStartAuth$1`.b(first as AuthActivity, second as AuthRequest)
    3 -> InternalVKIDEncryptedSharedPreferencesStorage.a(first as InternalVKIDEncryptedSharedPreferencesStorage, second as Context)
    4 -> {
        val settings = first as TransportSettings
        val activity = second as MainActivity
        // Saving comes before applying. If saving throws, the exception is caught, and the
        // activity still receives settings.value under the "xhttp" name.
        try {
            AppPrefs.saveTransport(settings.serialize())
        } catch (e: Exception) {
        }
        activity.applyTransport("xhttp", settings.value)
        Unit
    }
    6 -> {
        val info = first as DeviceInfo
        (second as StateHolder).value = info
        Unit
    }
    7 -> {
        val action = first as () -> Any?
        (second as StateHolder).value = false
        action()
        Unit
    }
    8 -> {
        val tariff = first as Tariff
        (second as StateHolder).value = tariff
        Unit
    }
    else -> {
        (first as (Any?) -> Any?).invoke(second as ServerEntry2)
        Unit
    }
}
