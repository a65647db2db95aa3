/*
 * Wraps a found Manifest as a ProtocolUtils subtype and prints it as Found(manifest=...).
 */
package app.vpn

internal data class ManifestFound(val manifest: Manifest) : ProtocolUtils() {
    override fun toString(): String = "Found(manifest=$manifest)"
}
