/*
 * Hands a coroutine to the monitor's polling loop, which never returns normally.
 */
package app.ui3

class StatusLoopRunner(private val monitor: VpnStatusMonitor) {
    suspend fun run() {
        monitor.pollStatus()
    }
}
