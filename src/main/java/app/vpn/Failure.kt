/*
 * Pairs an authentication status with an exception description kept as text.
 */
package app.vpn

data class Failure(val result: AuthStatus, val exception: String)
