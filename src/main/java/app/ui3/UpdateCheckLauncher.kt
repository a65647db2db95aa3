/*
 * Runs only when no action string was given. It first constructs a LoadConfigJob on the IO
 * dispatcher, and only then restarts MainActivity with the update-check action. Any failure to
 * start the activity is swallowed.
 */
package app.ui3

import android.content.Context
import android.content.Intent
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateCheckLauncher(private val action: String?, private val context: Context) {

    suspend fun launch() {
        if (action != null) return

        withContext(Dispatchers.IO) {
            LoadConfigJob(context)
        }

        try {
            context.startActivity(
                Intent(context, MainActivity::class.java).apply {
                    this.action = "com.soltanex.NEON_CHECK_UPDATE"
                    // NEW_TASK allows starting from a non-activity context. Together with
                    // CLEAR_TASK, it clears any existing task for the activity before it starts.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                }
            )
        } catch (_: Throwable) { }
    }
}
