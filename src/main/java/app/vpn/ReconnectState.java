/*
 * Immutable value of five fields with field-wise equality, so instances with equal fields are
 * interchangeable in comparisons and as map keys. withDispatchPid derives a copy with one field
 * changed.
 */
package app.vpn;

public final class ReconnectState {
    public final int session;
    public final int fromVersion;
    public final int targetVersion;
    public final boolean wanted;
    public final int dispatchPid;

    /**
     * The parameter order puts dispatchPid before wanted, unlike the field order; positional
     * callers must follow the parameters.
     */
    public ReconnectState(int session, int fromVersion, int targetVersion, int dispatchPid, boolean wanted) {
        this.session = session;
        this.fromVersion = fromVersion;
        this.targetVersion = targetVersion;
        this.wanted = wanted;
        this.dispatchPid = dispatchPid;
    }

    /**
     * Copies every other field from state, which must be non-null.
     */
    public static ReconnectState withDispatchPid(ReconnectState state, int dispatchPid) {
        return new ReconnectState(state.session, state.fromVersion, state.targetVersion, dispatchPid, state.wanted);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReconnectState)) return false;

        ReconnectState s = (ReconnectState) other;
        return this.session   == s.session
                && this.fromVersion   == s.fromVersion
                && this.targetVersion == s.targetVersion
                && this.wanted        == s.wanted
                && this.dispatchPid   == s.dispatchPid;
    }

    @Override
    public final int hashCode() {
        // With every int 0 and wanted false, Boolean.hashCode(false) is 1237, so the result is
        // 1237 * 31 = 38347.
        int result = session;
        result = 31 * result + fromVersion;
        result = 31 * result + targetVersion;
        result = 31 * result + Boolean.hashCode(wanted);
        result = 31 * result + dispatchPid;
        return result;
    }

    @Override
    public final String toString() {
        return "State(session=" + session + ", fromVersion=" + fromVersion + ", targetVersion=" + targetVersion
                + ", wanted=" + wanted + ", dispatchPid=" + dispatchPid + ')';
    }
}
