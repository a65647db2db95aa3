package app.vpn

/** Which transport the current connection runs over. */
enum class ConnectionMode { NONE, XHTTP, VPN_REALITY, HYSTERIA, SUBMARINE, BUNKER }
