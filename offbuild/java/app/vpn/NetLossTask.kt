/*
 * Runnable that, in mode 0, hands a network-callback event straight to MyVpnService, or, in mode
 * 1, waits two seconds and re-checks the physical network after a lost callback. The two public
 * constructors differ only in parameter order, and that order picks the mode. eventGen and
 * callbackGen are snapshots of the service's counters, which let the delayed check tell whether
 * anything newer happened meanwhile.
 */
package app.vpn

import com.soltanex.MyVpnService

class NetLossTask private constructor(
    val mode: Int,
    val eventGen: Int,
    val service: MyVpnService,
    val callbackGen: Long
) : Runnable {
    // Delayed re-check after a lost callback.
    constructor(eventGen: Int, service: MyVpnService, callbackGen: Long) : this(1, eventGen, service, callbackGen)

    // Immediate hand-off to the service.
    constructor(service: MyVpnService, callbackGen: Long, eventGen: Int) : this(0, eventGen, service, callbackGen)

    override fun run() {
        if (mode == 0) {
            MyVpnService.handleNetCallbackTask(eventGen, service, callbackGen)
        } else {
            try {
                // This blocks the thread that runs the task for 2000 ms. An interrupt abandons the
                // re-check without touching the service.
                Thread.sleep(2000)
            } catch (e: InterruptedException) {
                return
            }
            // Only act if no newer network event or callback arrived in the meantime.
            if (eventGen == service.netEventGen && callbackGen == service.netCallbackGen) {
                // The callback-owned id is matched against the service's physical networks after
                // converting it to Long. With no owned id, or no match, the callback candidate is
                // null.
                val ownedId = MyVpnService.callbackOwnedPhysNetId
                val ownedNet = if (ownedId != null) {
                    service.allPhysicalNetworks().firstOrNull { it.id == ownedId.toLong() }
                } else null
                val presence = ProtocolUtils.resolvePresence(
                    callback = ownedNet,
                    active = service.activePhysicalNetwork(),
                    allNetworks = service.allPhysicalNetworks()
                )
                DebugLogger.logWarn(ProtocolUtils.recoveryPhysicalPresentLine(presence))
                val net = presence.info
                // With no physical network present the task only logs, so recovery is left to a
                // later onAvailable event.
                if (net == null) {
                    DebugLogger.logInfo("netCallback.onLost: физсети нет -> ждём возврата (onAvailable)")
                } else {
                    val idStr = net.identity
                    // If the identity equals the last known one, the same physical network
                    // survived and this is reported as "lost-tun-only". A null lastNetIdentity or
                    // a different identity goes through full processing as a network switch.
                    if (service.lastNetIdentity != null && idStr == service.lastNetIdentity) {
                        service.onPhysicalNetEvent(idStr, "lost-tun-only", true)
                    } else {
                        service.processPhysicalNetwork(null, net, "lost-switched")
                    }
                }
            }
        }
    }
}
