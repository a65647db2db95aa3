/*
 * Decides whether a pair of long values is still current by combining an enabled supplier,
 * SessionStateMachine.isCurrentActive and a version supplier.
 */
package app.vpn;

public final class StateMatcher {
    public final SessionStateMachine lookup;
    public final VpnSupplier versionProvider;
    public final VpnSupplier enabledProvider;

    public StateMatcher(SessionStateMachine sessionStateMachine, VpnSupplier vpnSupplier, VpnSupplier vpnSupplier2) {
        this.lookup = sessionStateMachine;
        this.versionProvider = vpnSupplier;
        this.enabledProvider = vpnSupplier2;
    }

    public final boolean matches(long j, long j2) {
        // The checks short-circuit from left to right. If enabled yields false, neither the lookup
        // nor the version supplier is called. The version must equal j2 exactly.
        return ((Boolean) this.enabledProvider.invoke()).booleanValue() && this.lookup.isCurrentActive(j) && ((Number) this.versionProvider.invoke()).longValue() == j2;
    }
}
