/*
 * Runs actions one at a time, in submission order, on a single thread; once close has called
 * shutdownNow, which interrupts the running action and drops queued ones, submit returns false
 * instead of throwing.
 */
package app.vpn

import app.vpn.threading.NamedThreadFactory
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

internal class SerialExecutor : AutoCloseable {

    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(5))

    fun submit(action: () -> Unit): Boolean =
        try {
            executor.execute(action)
            true
        } catch (_: RejectedExecutionException) {
            // Исполнитель уже остановлен.
            false
        }

    override fun close() {
        executor.shutdownNow()
    }
}
