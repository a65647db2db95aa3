/*
 * Success case of ProfileParseResult, wrapping the parsed runtime snapshot.
 */
package app.vpn

data class ProfileAccepted(val profile: SubmarineRuntimeSnapshot) : ProfileParseResult {
    override fun toString(): String = "Accepted(profile=$profile)"
}
