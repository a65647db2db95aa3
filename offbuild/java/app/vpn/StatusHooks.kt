package app.vpn

import com.soltanex.MyVpnService

/** Hooks of the health flag on the service; currentGeneration is the service's state as the flag sees it. */
class StatusHooks(val kind: Int) {
    class Status(val generation: Long, val active: Boolean)

    companion object {
        fun currentGeneration() = Status(VpnServiceHelper.runtimeGeneration, MyVpnService.isRunning)
    }
}
