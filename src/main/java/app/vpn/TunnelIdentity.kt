/*
 * Value record of a tunnel's pid, counters, profile and SOCKS port; equality compares all six
 * fields.
 */
package app.vpn

data class TunnelIdentity(
    val pid: Int,
    val generation: Long,
    val episode: Long,
    val profile: String,
    val socksGeneration: Long,
    val socksPort: Int
) {
    override fun toString(): String =
        "Identity(pid=$pid, generation=$generation, episode=$episode, profile=$profile, socksGeneration=$socksGeneration, socksPort=$socksPort)"
}
