/*
 * Value pair of an accept flag and a reason string, with equality, hashing and text defined over
 * both fields.
 */
package app.vpn;

public final class GateResult {
    public final boolean accepted;
    public final String reason;

    public GateResult(boolean accepted, String reason) {
        this.accepted = accepted;
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GateResult)) return false;
        GateResult n = (GateResult) o;
        if (this.accepted != n.accepted) return false;
        // reason is dereferenced here and in hashCode, so a null reason throws
        // NullPointerException instead of being compared.
        if (!this.reason.equals(n.reason)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(accepted);
        result = 31 * result + reason.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "GateResult(accepted=" + accepted + ", reason=" + reason + ")";
    }
}
