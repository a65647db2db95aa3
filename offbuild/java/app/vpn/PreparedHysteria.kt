package app.vpn

import org.json.JSONObject

/** Hysteria session prepared for a network event, with the transport it was armed on. */
data class PreparedHysteria(
    val session: LocalHttpProxySession,
    val json: JSONObject,
    val congestionMode: String,
    val preparedForNetEvent: Int,
    val startedAtMs: Long,
    val armedTransportEpoch: Long,
    val armedTransport: NetworkType?,
    val armedIdentity: String?
)
