/*
 * Holds one quote: heading line, body text and source caption.
 */
package app.ui3

data class ConstQuote(val punch: String, val body: String, val article: String)
