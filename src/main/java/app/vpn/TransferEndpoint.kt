package app.vpn

/** One side (upload or download) of a dual Submarine profile: TLS server name and IPv4 address. */
data class TransferEndpoint(val sni: String, val ip: String)
