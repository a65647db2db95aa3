/*
 * ArmBase outcome holding a Route; equality follows the route.
 */
package app.vpn

internal data class Dial(val route: Route) : ArmBase()
