package app.tasks

import android.widget.Toast
import com.soltanex.MainActivity
import java.io.File

/**
 * Posted on the main thread when an update install failed to start (BackgroundTask 0, kind 3):
 * tells the user; the staged [file] stays, so the banner and the notification can offer it again.
 */
class ErrorReportTask(val error: Throwable, val activity: MainActivity, val file: File, val kind: Int) : Runnable {
    override fun run() {
        Toast.makeText(activity, "Не удалось установить обновление", Toast.LENGTH_LONG).show()
    }
}
