/*
 * Outcome record: success flag, attempt count, stage, elapsed milliseconds and message.
 */
package app.vpn

data class Result(val ok: Boolean, val attempts: Int, val stage: String, val elapsedMs: Long, val message: String)
