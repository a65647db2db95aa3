/*
 * Runnable that does one of two jobs, chosen by kind. Kind 0 reads a process's output into a
 * shared reference, and any other kind uploads through LogOutbox with a DiagnosticSender.
 */
package app.vpn

import android.content.Context
import kotlin.jvm.internal.Ref

class LogcatReader(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val flag: Boolean,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val state = first as Ref.ObjectRef<String>
                val process = second as Process
                val shouldReturnAllLogs = flag
                // A failed read stores an empty string instead of throwing.
                state.element = try {
                    val raw = process.inputStream.bufferedReader().readText()
                    // Unless all logs are wanted, only the last 900,000 characters are kept, so a
                    // 1,000,000-character dump loses its first 100,000.
                    if (shouldReturnAllLogs) raw else raw.takeLast(900_000)
                } catch (_: Exception) { "" }
                return
            }
            else -> {
                val ctx = first as Context
                val url = second as (LogBatch?, String?) -> Unit
                val includeLogs = flag
                val sender = DiagnosticSender(ctx, includeLogs)
                LogOutbox.runUpload(ctx, url, sender)
                return
            }
        }
    }
}
