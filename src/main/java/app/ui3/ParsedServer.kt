/*
 * Holds one parsed server entry; toString writes the fields in declaration order as
 * ParsedServer(uid=..., port=...), and a null apps list prints as null.
 */
package app.ui3

data class ParsedServer(val uid: String, val name: String, val transport: String, val type: String, val apps: List<Any?>?, val host: String, val port: Int) {
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("ParsedServer(uid=")
        sb.append(uid)
        sb.append(", name=")
        sb.append(name)
        sb.append(", transport=")
        sb.append(transport)
        sb.append(", type=")
        sb.append(type)
        sb.append(", apps=")
        sb.append(apps)
        sb.append(", host=")
        sb.append(host)
        sb.append(", port=")
        sb.append(port)
        sb.append(')')
        return sb.toString()
    }
}
