/*
 * Pairs an AutoCandidate key with an optional hysteriaJson string and an optional SubmarineConfig.
 */
package app.vpn

data class CascadeCandidate(
    val key: AutoCandidate,
    val hysteriaJson: String? = null,
    val submarine: SubmarineConfig? = null
)
