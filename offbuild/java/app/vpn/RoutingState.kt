/*
 * Bundles transport state, owner arbitration and progress tracking into one holder.
 */
package app.vpn

internal class RoutingState(
    val transport: SessionStateMachine,
    val ownership: OwnerArbiter,
    val progress: VpnProgressTracker
) {
}
