/*
 * Holds a SettlementResult with an optional VpnService.Arm, which defaults to null.
 */
package app.vpn

data class Settlement(
    val result: SettlementResult,
    val arm: VpnService.Arm? = null
)
