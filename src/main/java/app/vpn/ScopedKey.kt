/*
 * The key is built once as owner label, start, end and seq joined by colons, for example
 * label:10:20:3. toString returns this key.
 */
package app.vpn

data class ScopedKey(val owner: AdmissionSource, val start: Long, val end: Long, val seq: Long) {
    val key = "${owner.label()}:$start:$end:$seq"
    override fun toString() = key
}
