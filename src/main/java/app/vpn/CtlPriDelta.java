/*
 * Immutable holder of six long counters, compared and hashed by value across all six fields. Its
 * toString prints each name and value.
 */
package app.vpn;

public final class CtlPriDelta {
    public final long ctlAdmitted;
    public final long ctlDropped;
    public final long ctlSent;
    public final long mediaDropped;
    public final long schedOpControl;
    public final long schedOpMedia;

    /**
     * Parameter order must match field order. All six are longs, so a swapped pair compiles
     * silently and mislabels the counts.
     */
    public CtlPriDelta(long ctlAdmitted, long ctlDropped, long ctlSent, long mediaDropped, long schedOpControl, long schedOpMedia) {
        this.ctlAdmitted = ctlAdmitted;
        this.ctlDropped = ctlDropped;
        this.ctlSent = ctlSent;
        this.mediaDropped = mediaDropped;
        this.schedOpControl = schedOpControl;
        this.schedOpMedia = schedOpMedia;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof CtlPriDelta && this.ctlAdmitted == ((CtlPriDelta) o).ctlAdmitted && this.ctlDropped == ((CtlPriDelta) o).ctlDropped && this.ctlSent == ((CtlPriDelta) o).ctlSent && this.mediaDropped == ((CtlPriDelta) o).mediaDropped && this.schedOpControl == ((CtlPriDelta) o).schedOpControl && this.schedOpMedia == ((CtlPriDelta) o).schedOpMedia);
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier fold over the six fields in declaration order, with int overflow
        // wrapping.
        return ((((((((((Long.hashCode(this.ctlAdmitted) * 31) + Long.hashCode(this.ctlDropped)) * 31) + Long.hashCode(this.ctlSent)) * 31) + Long.hashCode(this.mediaDropped)) * 31) + Long.hashCode(this.schedOpControl)) * 31) + Long.hashCode(this.schedOpMedia));
    }

    @Override
    public final String toString() {
        // Output is labelled HevCtlPriDelta, so log lines carry that prefix instead of the Java
        // class name.
        return "HevCtlPriDelta(ctlAdmitted=" + this.ctlAdmitted + ", ctlDropped=" + this.ctlDropped + ", ctlSent=" + this.ctlSent + ", mediaDropped=" + this.mediaDropped + ", schedOpControl=" + this.schedOpControl + ", schedOpMedia=" + this.schedOpMedia + ")";
    }
}
