/*
 * Exposes System.currentTimeMillis as a no-argument function object returning wall-clock
 * milliseconds.
 */
package app.vpn

internal object CurrentTimeMillisRef : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
