package app.vpn

data class PhysicalNetworkInfo(
    val id: Long,
    val identity: String,
    val transport: TransportType,
    val vpn: Boolean,
    val internet: Boolean,
    val validated: Boolean,
    val active: Boolean,
) {
    /**
     * This is true for any non-VPN network with internet, whether validated or not.
     */
    val isInternetWithoutVpn get() = !vpn && internet
}
