/*
 * Describes one protected API call: method, path, hwid, body bytes and content type. A
 * two-argument constructor makes a GET with an empty octet-stream body.
 */
package app.vpn

data class ProtectedApiRequest(
    val method: String,
    val path: String,
    val hwid: String,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/octet-stream"
) {
    constructor(path: String, hwid: String) : this("GET", path, hwid)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProtectedApiRequest) return false
        // body is compared by reference
        return method == other.method && path == other.path && hwid == other.hwid &&
            body == other.body && contentType == other.contentType
    }

    /**
     * Each field is folded in with the usual multiplier 31, and the body is hashed by content, so
     * equal bytes give equal hashes.
     */
    override fun hashCode(): Int {
        var result = method.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + hwid.hashCode()
        result = 31 * result + body.contentHashCode()
        result = 31 * result + contentType.hashCode()
        return result
    }
}
