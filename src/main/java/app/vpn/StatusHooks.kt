package app.vpn

import com.soltanex.MyVpnService

/** Hooks of the health flag on the service; currentGeneration is the service's state as the flag sees it. */
class StatusHooks(val kind: Int) {
    class Status(val generation: Long, val active: Boolean)

    companion object {
        // This build's MyVpnService keeps no runtime state, whose generation VpnServiceHelper.runtimeGeneration
        // reads: all of its runs count as generation 0.
        fun currentGeneration() = Status(0L, MyVpnService.isRunning)
    }
}
