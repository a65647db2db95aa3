/*
 * Immutable record of phase, activity flags and generation; StopController.markResourcesClosed
 * refuses to close while tunActive, hevActive or upstreamActive is set.
 */
package app.vpn

internal data class LifecycleSnapshot(
    val phase: LifecyclePhase,
    val tunActive: Boolean,
    val upstreamActive: Boolean,
    val hevActive: Boolean,
    val acceptingStarts: Boolean,
    val stopping: Boolean,
    val generation: Long
) {
    override fun toString(): String =
        "Snapshot(phase=$phase, tunActive=$tunActive, upstreamActive=$upstreamActive, hevActive=$hevActive, " +
            "acceptingStarts=$acceptingStarts, stopping=$stopping, generation=$generation)"
}
