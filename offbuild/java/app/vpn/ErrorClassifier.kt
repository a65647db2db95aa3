package app.vpn

/**
 * Классификация текста core-ошибки и её маппинг на строку причины.
 */
internal object ErrorClassifier {
    /**
     * Признаки авторизации в тексте или HTTP-статус 401/403/404 → AUTH_REJECTED;
     * пустой текст → NONE; иначе CORE_FAILED.
     */
    fun classifyError(errorMessage: String): ErrorKind {
        if (errorMessage.isEmpty()) return ErrorKind.NONE
        val lower = errorMessage.lowercase()
        val statusCode = extractStatusCode(errorMessage)
        val isAuthContext = lower.contains("authentication") || lower.contains("auth error") || lower.contains("unauthorized")
        // Auth wording with no status, or with 401/403/404, means AUTH_REJECTED. Auth wording with
        // another status, for example "unauthorized ... HTTP status code: 500", gives CORE_FAILED.
        if (isAuthContext && (statusCode == null || statusCode == 404 || statusCode == 401 || statusCode == 403)) {
            return ErrorKind.AUTH_REJECTED
        }
        if (statusCode == 404 || statusCode == 401 || statusCode == 403) return ErrorKind.AUTH_REJECTED
        return ErrorKind.CORE_FAILED
    }
    /**
     * Маппинг вида ошибки (по порядковому номеру) на причину; всё прочее → native_start.
     */
    fun reasonFor(kind: ErrorKind): String = when (kind.ordinal) {
        1 -> "hysteria_auth"
        2 -> "endpoint_route"
        3 -> "credential"
        4 -> "warm_gate"
        6, 7 -> "generation"
        else -> "native_start"
    }
    /**
     * Only the first match counts, and it must be exactly three digits.
     */
    private val statusCodePattern = Regex("""HTTP status code:\s*(\d{3})""")
    internal fun extractStatusCode(message: String): Int? =
        statusCodePattern.find(message)?.groupValues?.get(1)?.toIntOrNull()
}
