/*
 * Wraps one MutableState as a no-argument callback whose invoke performs the action chosen by
 * kind. Most kinds write a fixed false, true, null or ShowMode.DIALOG, or negate a Boolean; kinds
 * 1, 7 and 28 first update AppPrefs or UiStateHolder and then touch the state. Only kind 16 reads
 * instead of writes and returns the value as an Int; every other kind returns Unit, so a caller
 * must know its kind to use the result.
 */
package app.ui3

import androidx.compose.runtime.MutableState
import app.vpn.AppPrefs
import app.vpn.ShowMode

/** Действия без аргументов над state; `kind` выбирает действие. */
@Suppress("UNCHECKED_CAST")
class FlagResetter internal constructor(
    state: MutableState<*>,
    private val kind: Int,
) : () -> Any {
    /**
     * The cast is unchecked, so kinds 16, 17, 18, 23 and 28 throw at their own cast if the held
     * value is null or not a Number or Boolean.
     */
    private val state = state as MutableState<Any?>

    override fun invoke(): Any {
        when (kind) {
            0 -> state.value = false
            1 -> {
                AppPrefs.prefs.edit().putBoolean("is_first_launch", false).apply()
                state.value = false
            }
            2 -> state.value = false
            3 -> state.value = true
            4 -> state.value = true
            5 -> state.value = true
            6 -> state.value = ShowMode.DIALOG
            7 -> {
                AppPrefs.clearBindPending()
                UiStateHolder.setEnabled(false)
                // Сбрасываем имя и текст
                UiStateHolder.nameState.value = ""
                UiStateHolder.setText("")
                state.value = true
            }
            8 -> state.value = false
            9 -> state.value = null
            10 -> state.value = false
            11 -> state.value = false
            12 -> state.value = false
            13 -> state.value = true
            14 -> state.value = null
            15 -> state.value = true
            16 -> return (state.value as Number).toInt()
            17 -> state.value = !(state.value as Boolean)
            18 -> state.value = !(state.value as Boolean)
            19 -> state.value = null
            20 -> state.value = false
            21 -> state.value = false
            22 -> state.value = false
            23 -> state.value = !(state.value as Boolean)
            24 -> state.value = false
            25 -> state.value = true
            26 -> state.value = true
            27 -> state.value = true
            28 -> {
                // Сброс статистики и обновление UI
                AppPrefs.prefs.edit().putLong("total_download", 0L).apply()
                AppPrefs.prefs.edit().putLong("total_upload", 0L).apply()
                // The totals are zeroed first, each with its own edit and apply, and then the
                // counter is bumped so observers recompose, for example 3 becomes 4.
                state.value = (state.value as Number).toInt() + 1
            }
            else -> state.value = true
        }
        return Unit
    }
}
