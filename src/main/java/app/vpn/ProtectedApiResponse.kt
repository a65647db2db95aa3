package app.vpn

data class ProtectedApiResponse(
    val code: Int,
    val body: ByteArray,
    val route: ProtectedApiRoute,
    val headers: LinkedHashMap<String, String>
) {
    /**
     * Decodes the whole body as UTF-8 on every read; the result is not cached.
     */
    val bodyText: String
        inline get() = String(body, Charsets.UTF_8)
}
