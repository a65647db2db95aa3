/*
 * Logs an install session's failures as warnings; kind selects the message.
 */
package app.vpn

internal class InstallResultCallback(private val sessionId: Int, private val kind: Int) : Function1<Any?, Unit> {
    override operator fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 logs only the exception's class name, not its message.
                val e = value as Exception
                DebugLogger.logWarn(
                    "UPDATE_INSTALL_RESULT status=session_close_failed session=$sessionId message=${e::class.java.simpleName}"
                )
            }
            else -> {
                // Any other kind treats the value as the failed field's name.
                val field = value as String
                DebugLogger.logWarn(
                    "UPDATE_INSTALL_STATE_WRITE_FAILED field=$field session=$sessionId"
                )
            }
        }
    }
}
