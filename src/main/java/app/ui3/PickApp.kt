/*
 * Holds a package name, display label and optional icon bitmap.
 */
package app.ui3

import androidx.compose.ui.graphics.ImageBitmap

data class PickApp(
    val pkg: String,
    val label: String,
    val icon: ImageBitmap?,
)
