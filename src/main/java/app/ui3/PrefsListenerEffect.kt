/*
 * Body for a disposable effect that subscribes to changes in the "vpnr_prefs" preferences and
 * forwards them to an integer state through a listener picked by mode. Mode 0 uses
 * PrefChangeListener with a fixed list of account keys, and every other mode uses
 * PendingUpdateListener. Each branch returns an onDispose that removes the same listener it added,
 * so the subscription lasts exactly as long as the effect.
 */
package app.ui3

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class PrefsListenerEffect(
    val context: Context,
    val state: MutableState<Int>,
    val mode: Int,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        when (mode) {
            0 -> {
                // 0 is Context.MODE_PRIVATE.
                val prefs: SharedPreferences = context.getSharedPreferences("vpnr_prefs", 0)
                // Only changes to account-related keys are forwarded
                val keys = setOf(
                    "is_linked", "device_uuid", "linked_username", "remaining_gb",
                    "total_gb", "expires_at", "is_friend_device", "owner_user_id", "vk_account_user_id",
                    "vk_account_name", "google_account_user_id", "google_account_name"
                )
                val listener = PrefChangeListener(keys, state)
                prefs.registerOnSharedPreferenceChangeListener(listener)
                // The listener is kept in a local so this exact instance can be unregistered;
                // passing a new instance here would leave the first one registered.
                return scope.onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            }
            else -> {
                val prefs: SharedPreferences = context.getSharedPreferences("vpnr_prefs", 0)
                // Unlike mode 0, this listener gets no key set: it watches the pending-update keys.
                val listener = PendingUpdateListener(state)
                prefs.registerOnSharedPreferenceChangeListener(listener)
                return scope.onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            }
        }
    }
}
