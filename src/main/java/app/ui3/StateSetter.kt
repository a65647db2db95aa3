/*
 * Wraps a MutableState as a one-argument setter whose invoke casts the incoming value to the type
 * the kind expects and stores it. Kind 3 also persists the mode to AppPrefs under
 * split_tunnel_mode, and kinds outside 0 to 4 treat the value as a Boolean.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import app.vpn.AppPrefs

/** Запись нового значения в state; `kind` выбирает вариант записи. */
@Suppress("UNCHECKED_CAST")
class StateSetter<T : Any> internal constructor(
    private val state: MutableState<T>,
    private val kind: Int,
) : (T) -> Unit {
    override fun invoke(v: T) {
        when (kind) {
            0 -> {
                (state as MutableState<Any>).value = v
            }
            1 -> {
                // A value of another type throws ClassCastException here, before the state
                // changes.
                val s = v as String
                (state as MutableState<String>).value = s
            }
            2 -> {
                val s = v as String
                // Strings over 53 characters are dropped silently: the state keeps its old value.
                if (s.length <= 53) {
                    (state as MutableState<String>).value = s
                }
            }
            3 -> {
                val mode = v as String
                (state as MutableState<String>).value = mode
                // The state is written before the preference, so the UI sees the new mode even
                // though apply saves in the background.
                AppPrefs.prefs.edit().putString("split_tunnel_mode", mode).apply()
            }
            4 -> {
                val s = v as String
                (state as MutableState<String>).value = s
            }
            else -> {
                val b = v as Boolean
                (state as MutableState<Boolean>).value = b
            }
        }
    }
}
