/*
 * Immutable snapshot identifying one deferred retry, with optional physical network details.
 */
package app.vpn

data class CascadeDeferredRetryTicket(
    val episode: Long,
    val keyText: String,
    val callbackGeneration: Long,
    val physicalNetworkId: Long?,
    val physicalIdentity: String?,
    val token: Long,
)
