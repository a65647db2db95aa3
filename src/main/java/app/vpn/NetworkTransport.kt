package app.vpn

/** The kind of a physical network. */
enum class NetworkTransport {
    WIFI,
    CELLULAR,
    ETHERNET,
    OTHER,
}
