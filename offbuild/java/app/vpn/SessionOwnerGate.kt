/*
 * Admits at most one session owner at a time. acquire either issues a new ScopedKey or reports
 * that the request was folded into a wait or a running episode, and the two release methods clear
 * that owner. The instance monitor guards all state, and each outcome is logged to eventLog.
 */
package app.vpn

import app.vpn.util.BoundedQueue

internal class SessionOwnerGate {
    private var owner: ScopedKey? = null
    /**
     * While this is true, every acquire returns COALESCED_WAIT, even when there is no owner. Only
     * releaseAutoOwner or setPhysicalWaiting(false) clears it.
     */
    private var physicalWaiting = false
    private var episodeCounter = 0L
    private val eventLog: StringConsumer = BoundedQueue(15)

    fun setPhysicalWaiting(waiting: Boolean) {
        synchronized(this) { physicalWaiting = waiting }
    }

    fun acquire(
        source: String,
        manual: Boolean,
        ownerInstanceId: Long,
        ownerStartId: Long,
    ): AutoAdmissionResult = synchronized(this) {
        val origin = AdmissionSource.SERVICE
        val existing = owner
        val result = when {
            physicalWaiting -> {
                AutoAdmissionResult(
                    Admission.COALESCED_WAIT, existing, source, "waiting_physical")
            }
            // A manual request never starts an episode here. With no owner it still coalesces,
            // carrying a null key.
            existing != null || manual -> {
                AutoAdmissionResult(
                    Admission.COALESCED_RUNNING, existing, source, "episode_live")
            }
            else -> {
                episodeCounter += 1
                val key = ScopedKey(origin, ownerInstanceId, ownerStartId, episodeCounter)
                owner = key
                AutoAdmissionResult(Admission.START, key, source, "")
            }
        }
        eventLog.accept(result.render())
        result
    }

    fun releaseAutoOwner() {
        synchronized(this) {
            val key = owner ?: return
            owner = null
            physicalWaiting = false
            eventLog.accept(
                "AUTO_OWNER_RELEASE owner=${key.owner.label()} token=${key.key} reason=user_stop_hev")
        }
    }

    fun releaseOwner(token: ScopedKey?, reason: String) {
        synchronized(this) {
            val current = token ?: return
            // A stale token from an earlier episode is ignored, so it cannot release a newer
            // owner. Unlike releaseAutoOwner, this leaves physicalWaiting unchanged.
            if (current != owner) return
            owner = null
            eventLog.accept(
                "AUTO_OWNER_RELEASE owner=${current.owner.label()} token=${current.key} reason=$reason")
        }
    }
}
