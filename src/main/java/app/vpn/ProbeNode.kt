package app.vpn

/** A public node the physical network is probed against, known by its id. */
data class ProbeNode(val id: String)
