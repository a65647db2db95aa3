/*
 * Reacts to physical network callbacks registered for one generation. Availability and capability
 * changes go straight to the service, while loss is handled here. On loss, the callback drops the
 * network from the shared physical owner and the cached ids, then classifies the event under the
 * events lock. If the service admits the dispatch and the debounce interval has passed since the
 * last net change, it starts a NetLossTask on a new thread with a fresh event token.
 */
package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.soltanex.MyVpnService

class PhysicalNetworkCallback(
    private val service: MyVpnService,
    private val generation: Long
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        DebugLogger.logHev("netCallback.onAvailable: $network")
        service.handlePhysicalCallback(generation, network, "avail")
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        service.handlePhysicalCallback(generation, network, "caps")
    }

    override fun onLost(network: Network) {
        DebugLogger.logHev("netCallback.onLost: $network")
        // Losses from a superseded registration are ignored once the service has moved to another
        // callback generation.
        if (generation != service.netCallbackGen) return
        // If reading networkHandle throws, the hash code serves as the id for every later
        // comparison.
        val lostNetId = try {
            network.networkHandle
        } catch (_: Throwable) {
            network.hashCode().toLong()
        }
        // Забыть потерянную сеть, если владелец в том же поколении
        val owner = service.physicalOwner
        synchronized(owner) {
            if (generation == owner.generation) {
                owner.networks.remove(lostNetId)
                if (owner.active?.netId == lostNetId) owner.active = null
                if (owner.candidate?.netId == lostNetId) owner.candidate = null
            }
        }
        if (network == service.lastKnownPhysNet) service.lastKnownPhysNet = null
        if (MyVpnService.callbackOwnedPhysNetId == lostNetId) MyVpnService.callbackOwnedPhysNetId = null
        val events = service.physicalEvents
        val identity = service.selectedPhysicalIdentity()
        // Потеря чужой сети при неизменной выбранной считается нерелевантной
        val verdict = synchronized(events) {
            val current = events.current
            if (generation != events.generation) {
                events.verdict(PhysicalEventKind.STALE, current, current, "lost", lostNetId, generation)
            } else if (current != null && current.netId != lostNetId && identity == current) {
                events.verdict(PhysicalEventKind.IRRELEVANT, current, current, "lost", lostNetId, generation)
            } else {
                events.evaluate(generation, "lost", lostNetId, identity)
            }
        }
        if (verdict.semantic == PhysicalEventKind.REAL_CHANGE) service.lastPhysicalChangeMs = service.elapsedMs()
        if (!service.admitPhysicalDispatch(verdict, generation, "lost", lostNetId)) return
        // A loss within NET_DEBOUNCE_MS of lastNetChangeMs is still recorded above but starts no
        // loss task.
        val lossDebounced = service.elapsedMs() - service.lastNetChangeMs >= service.NET_DEBOUNCE_MS
        if (lossDebounced) {
            service.netEventGen++
            val lossToken = service.netEventGen
            Thread(NetLossTask(lossToken, service, generation)).start()
        }
    }
}
