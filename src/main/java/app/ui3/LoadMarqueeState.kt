package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A fetch happens only when key is null. A failed fetch writes null and clears any earlier
 * marquee.
 */
internal suspend fun LoadMarqueeState(key: String?, context: Context, target: MutableState<Marquee?>) {
    if (key == null) {
        val result = withContext(Dispatchers.IO) { FetchMarqueeConfig(context) }
        target.value = result?.marquee
    }
}
