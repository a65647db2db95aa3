/*
 * Carries the ConfigErrorCode of a rejection, and is also a StatusListener.
 */
package app.vpn

data class RootRejected(val code: ConfigErrorCode) : StatusListener
