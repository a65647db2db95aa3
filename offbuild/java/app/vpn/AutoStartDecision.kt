/*
 * Holds one auto-start outcome: request, verdict, reason, phase, optional attempt record.
 */
package app.vpn

data class AutoStartDecision(val request: AutoStartRequest, val action: Verdict, val reason: String, val phase: LifecyclePhase, val receipt: AttemptRecord?)
