/*
 * Result record with an acknowledgement flag, an oversize flag, a route and a reason that defaults
 * to transport_failed.
 */
package app.vpn

data class Delivery(
    val acknowledged: Boolean,
    val tooLarge: Boolean = false,
    val route: String = "",
    val reason: String = "transport_failed",
)
