/*
 * Holds an accepted config snapshot with its quarantined items, and is also a StatusListener.
 */
package app.vpn

data class Accepted(val snapshot: ConfigSnapshot, val quarantinedItems: List<QuarantinedConfigItem>) :
    StatusListener
