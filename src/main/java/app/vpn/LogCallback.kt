package app.vpn

/**
 * The HTTP callback that logs each route's answer. LogCallback(logger) takes any answer;
 * LogCallback(kind) takes only a 200 and asks for the next route otherwise (kind names the call in
 * the log line).
 */
class LogCallback private constructor(private val logger: StringConsumer, private val kind: Int?) : (ProtectedApiResponse) -> Boolean {
    constructor(logger: StringConsumer) : this(logger, null)

    constructor(kind: Int) : this(DebugLogger, kind)

    override fun invoke(response: ProtectedApiResponse): Boolean {
        logger.accept("API_RESPONSE route=${response.route.label} code=${response.code}" + (kind?.let { " call=$it" } ?: ""))
        return kind == null || response.code == 200
    }
}
