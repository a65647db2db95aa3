package app.vpn

/** A wait for a physical network, named by [id] in the WAITING_PHYSICAL log lines. */
class PhysicalRequest(val id: Long)
