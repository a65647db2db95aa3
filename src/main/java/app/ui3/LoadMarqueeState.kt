package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A fetch happens only when demoStatus is null. A failed fetch writes null and clears any earlier
 * marquee.
 */
internal suspend fun LoadMarqueeState(demoStatus: String?, context: Context, target: MutableState<Marquee?>) {
    if (demoStatus == null) {
        val result = withContext(Dispatchers.IO) { FetchMarqueeConfig(context) }
        target.value = result?.marquee
    }
}
