/*
 * Lists installed packages that have a launch intent, except this app, as PickApp entries of
 * package name, label and icon, sorted by SortingComparator(1).
 */
package app.ui3

import android.content.Context
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

class InstalledAppsLoader (
    private val context: Context
) {

    suspend fun load (): List<PickApp> {
        val pm = context.packageManager
        val installed = pm.getInstalledApplications(0).filter { pm.getLaunchIntentForPackage(it.packageName) != null && it.packageName != context.packageName }
        return installed.map { a ->
            val icon = runCatching { val d = a.loadIcon(pm); d.toBitmap().asImageBitmap() }.getOrNull()
            PickApp(a.packageName, runCatching { pm.getApplicationLabel(a).toString() }.getOrDefault(a.packageName), icon)
        }.sortedWith(SortingComparator(1))
    }
}
