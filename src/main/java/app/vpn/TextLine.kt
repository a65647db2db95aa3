/*
 * Pairs a line of text with an integer byte count.
 */
package app.vpn

internal data class TextLine(
    val text: String,
    val bytes: Int
) {
    override fun toString(): String = "Line(text=$text, bytes=$bytes)"
}
