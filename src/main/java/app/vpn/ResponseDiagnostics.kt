package app.vpn

import java.security.MessageDigest

/**
 * Builds sanitized diagnostic lines for API responses.
 */
internal object ResponseDiagnostics {

    // Response headers copied into the diagnostic line. Set-Cookie and Location are NOT here.
    internal val diagnosticHeaderNames: List<String> = listOf(
        "server", "date", "age", "via", "x-cache", "x-cache-status",
        "x-request-id", "x-amz-request-id", "x-amz-id-2", "x-trace-id", "cf-ray",
    )

    // Maximum length of one sanitized value.
    private const val MAX_HEADER_LEN = 64

    /**
     * Reduces a value to bounded, newline-free ASCII: at most [MAX_HEADER_LEN] chars;
     * printable ASCII other than space is kept, space, control and non-ASCII characters
     * are mapped to '_'. Empty -> "-".
     */
    internal fun sanitizeValue(raw: String): String {
        val out = StringBuilder(minOf(raw.length, MAX_HEADER_LEN))
        for (c in raw) {
            // Each input char yields one output char, so a 100-char value keeps only its first 64.
            if (out.length >= MAX_HEADER_LEN) break
            // The range 0x20..0x7E excludes CR, LF and tab, so a value cannot break the line.
            // Space is excluded too, so it cannot pass for a field separator.
            val printable = c.code in 0x20..0x7E && c != ' '
            out.append(if (printable) c else '_')
        }
        return if (out.isEmpty()) "-" else out.toString()
    }

    /**
     * Picks the [diagnosticHeaderNames] present in [headers] (exact name first, then its
     * lower-case form) with sanitized values, in allowlist order.
     */
    internal fun filterHeaders(headers: Map<String, String>): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        for (name in diagnosticHeaderNames) {
            val raw = headers[name] ?: headers[name.lowercase(java.util.Locale.ROOT)] ?: continue
            out[name] = sanitizeValue(raw)
        }
        return out
    }

    /**
     * Classifies a response body by its first 256 bytes and returns only a kind label
     * (json/xml/html/other/empty).
     */
    internal fun classifyBody(body: ByteArray): String {
        if (body.isEmpty()) return "empty"
        // Decoding at most 256 bytes may split a multibyte char. Malformed bytes become
        // replacement chars, which the prefix checks ignore.
        val head = String(body, 0, minOf(body.size, 256), Charsets.UTF_8)
            .trimStart()
        return when {
            // XML is tested first; a body starting with '<Error' counts as xml even without a
            // declaration.
            head.startsWith("<?xml") || head.startsWith("<Error") -> "xml"
            head.startsWith("{") || head.startsWith("[") -> "json"
            head.startsWith("<!DOCTYPE", ignoreCase = true) || head.startsWith("<html", ignoreCase = true) -> "html"
            else -> "other"
        }
    }

    // SHA-256 over at most the first 4096 bytes of the body; the first 4 digest bytes as hex.
    // Any exception -> 'none'.
    internal fun bodyFingerprint(body: ByteArray): String = try {
        val digest = MessageDigest.getInstance("SHA-256").digest(body.copyOf(minOf(body.size, 4096)))
        // %02x prints a negative byte as unsigned, so the result is always 8 hex chars, e.g.
        // 0x0a,0xff,... -> "0aff...".
        digest.take(4).joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { "none" }

    /**
     * Composes the API_RESPONSE_DIAG line: route, path, id kind, status, trace, body kind and
     * body fingerprint, followed by the allowed sanitized headers.
     */
    internal fun buildDiagnostic(
        path: String,
        idKind: IdKind,
        httpCode: Int,
        headers: Map<String, String>,
        bodyKind: String?,
        bodyFp: String?,
        trace: String,
    ): String {
        // Only path and trace go through sanitizeValue here; bodyKind and bodyFp go in as given,
        // and null prints as "null".
        return (
            "API_RESPONSE_DIAG route=${sanitizeValue(path)}" +
                " path=${sanitizeValue("/api/apk/version".substringBefore('?'))}" +
                " id_kind=${idKind.kind} status=$httpCode trace=${sanitizeValue(trace)} body=$bodyKind body_id=$bodyFp" +
                filterHeaders(headers).entries.joinToString("") { " ${it.key}=${it.value}" }
            )
    }

    /**
     * Replaces every case-insensitive occurrence of each substring (only those of at least
     * 8 chars) in the values with '_'. Returns [lineData] unchanged when there is nothing to mask.
     */
    internal fun maskIdTokens(lineData: LinkedHashMap<String, String>, substrings: List<String>): Map<String, String> {
        val long = substrings.filter { it.length >= 8 }
        // The same map instance is returned, not a copy.
        if (lineData.isEmpty() || long.isEmpty()) return lineData
        val masked = LinkedHashMap<String, String>(lineData.size)
        for ((k, v) in lineData) {
            var w = v
            for (s in long) {
                // Each match collapses to one '_', and the search restarts from index 0. Each pass
                // shortens w by at least 7, so the loop ends. E.g. "abcdefgh" in "x-ABCDEFGH-y"
                // gives "x-_-y".
                var i = w.indexOf(s, ignoreCase = true)
                while (i >= 0) {
                    w = w.substring(0, i) + "_" + w.substring(i + s.length)
                    i = w.indexOf(s, ignoreCase = true)
                }
            }
            masked[k] = w
        }
        return masked
    }
}
