package app.logging

import app.vpn.DebugLogger

/** Logs a failure as the given prefix followed by the exception's message (and its cause's). */
object ErrorLog {
    @JvmStatic
    fun log(e: Throwable, sb: StringBuilder, logger: DebugLogger) = logger.logWarn(sb.append(e.message).toString())

    @JvmStatic
    fun logWithCause(e: Throwable, sb: StringBuilder, logger: DebugLogger) =
        logger.logWarn(sb.append(e.message).append(e.cause?.let { " (cause: ${it.message})" }.orEmpty()).toString())
}
