package app.ui3

import androidx.compose.runtime.mutableStateOf

/** Screen-wide switches the animations read. */
object ScreenState {
    val animationsDisabled = mutableStateOf(false)
}
