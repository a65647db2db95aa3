/*
 * Immutable pair of flags with value equality. equals and hashCode both use available and forced,
 * so equal objects hash alike, and toString prints both.
 */
package app.vpn;

public final class VpnDecision {
    public final boolean available;
    public final boolean forced;

    public VpnDecision(boolean available, boolean forced) {
        this.available = available;
        this.forced = forced;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnDecision)) {
            return false;
        }
        VpnDecision vpnDecision = (VpnDecision) obj;
        if (this.available != vpnDecision.available) {
            return false;
        }
        return this.forced == vpnDecision.forced;
    }

    @Override
    public final int hashCode() {
        // With both flags true, Boolean.hashCode(true) is 1231, so the result is 1231 * 31 + 1231
        // = 39392.
        return ((Boolean.hashCode(this.available) * 31) + Boolean.hashCode(this.forced));
    }

    @Override
    public final String toString() {
        return "Decision(available=" + this.available + ", forced=" + this.forced + ')';
    }
}
