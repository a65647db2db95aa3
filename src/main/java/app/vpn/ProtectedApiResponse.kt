/*
 * Holds a protected API response: status code, raw body bytes, route and headers. bodyText decodes
 * the bytes as UTF-8 on every access. acknowledges parses that text as JSON to check the upload
 * receipt.
 */
package app.vpn

import org.json.JSONObject

data class ProtectedApiResponse(
    val code: Int,
    val body: ByteArray,
    val route: ProtectedApiRoute,
    val headers: LinkedHashMap<String, String>
) {
    val bodyText: String
        inline get() = String(body, Charsets.UTF_8)

    /** True when the body is the backend's receipt for upload [id]: {"ok":true,"stored":true,"upload_id":id,"sha256":sha256}. */
    fun acknowledges(id: String, sha256: String): Boolean {
        val json = runCatching { JSONObject(bodyText) }.getOrNull() ?: return false
        // Body text that is not a JSON object gives false. The comparisons also demand boolean
        // true, so a string "true" would not count.
        return json.opt("ok") == true && json.opt("stored") == true && json.opt("upload_id") == id && json.opt("sha256") == sha256
    }
}
