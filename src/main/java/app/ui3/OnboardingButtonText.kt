/*
 * Returns the button's row content: a start label when last is true, otherwise a next label.
 */
package app.ui3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.theme.Palette

fun OnboardingButtonText(
    last: Boolean,
): @Composable RowScope.() -> Unit = {
    Text(if (last) "Понятно, начать" else "Далее →", color = Palette.textPrimary)
}
