/*
 * Holds a banner's text, font size, and text and background colours as strings.
 */
package app.ui3

data class Marquee(
    val text: String,
    val fontSize: Float,
    val textColor: String,
    val bgColor: String,
)
