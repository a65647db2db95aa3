/*
 * Exception carrying an optional code string alongside its message.
 */
package app.vpn

internal class PrefsException(val code: String?, message: String) : Exception(message)
