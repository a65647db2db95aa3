package app.vpn

/**
 * accept always logs at info level, whatever the kind.
 */
internal class TransferLogSink(private val kind: Int) : StringConsumer {
    override fun accept(line: String) {
        when (kind) {
            0 -> DebugLogger.logInfo(line)
            else -> DebugLogger.logInfo(line)
        }
    }

    internal companion object {

        internal fun writeLine(line: String) {
            DebugLogger.logWarn(line)
        }
    }
}
