/*
 * Immutable snapshot of seventeen long counters and settings, kept as one value whose equality,
 * hash and text cover every field. Nothing here computes the numbers: a caller passes all
 * seventeen to the constructor, and the class only stores, compares and prints them. Field order
 * is the one rule the members share: the constructor parameters, the equals checks, the hash chain
 * and toString all follow declaration order.
 */
package app.vpn;

public final class HevCtlPriStats {
    public final long policyVersion;
    public final long enabled;
    public final long state;
    public final long reserve;
    public final long minBatch;
    public final long maxBatch;
    public final long ctlAdmitted;
    public final long ctlDropped;
    public final long ctlSent;
    public final long ctlWaitMaxUs;
    public final long mediaDropped;
    public final long ctlDepthCur;
    public final long ctlDepthMax;
    public final long ctlSessionDepthMax;
    public final long schedOpControl;
    public final long schedOpMedia;
    public final long ownerViolations;

    /**
     * Every parameter is a positional long, so passing two of them in swapped order still compiles
     * and silently stores each value in the other's field. Flag-like fields such as enabled are
     * longs as well, so any value, not just 0 or 1, is kept exactly as given.
     */
    public HevCtlPriStats(
        long policyVersion,
        long enabled,
        long state,
        long reserve,
        long minBatch,
        long maxBatch,
        long ctlAdmitted,
        long ctlDropped,
        long ctlSent,
        long ctlWaitMaxUs,
        long mediaDropped,
        long ctlDepthCur,
        long ctlDepthMax,
        long ctlSessionDepthMax,
        long schedOpControl,
        long schedOpMedia,
        long ownerViolations) {
        this.policyVersion = policyVersion;
        this.enabled = enabled;
        this.state = state;
        this.reserve = reserve;
        this.minBatch = minBatch;
        this.maxBatch = maxBatch;
        this.ctlAdmitted = ctlAdmitted;
        this.ctlDropped = ctlDropped;
        this.ctlSent = ctlSent;
        this.ctlWaitMaxUs = ctlWaitMaxUs;
        this.mediaDropped = mediaDropped;
        this.ctlDepthCur = ctlDepthCur;
        this.ctlDepthMax = ctlDepthMax;
        this.ctlSessionDepthMax = ctlSessionDepthMax;
        this.schedOpControl = schedOpControl;
        this.schedOpMedia = schedOpMedia;
        this.ownerViolations = ownerViolations;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality is exact on all seventeen fields, and the checks stop at the first field that
        // differs.
        if (!(o instanceof HevCtlPriStats)) return false;
        HevCtlPriStats n = (HevCtlPriStats) o;
        if (this.policyVersion != n.policyVersion) return false;
        if (this.enabled != n.enabled) return false;
        if (this.state != n.state) return false;
        if (this.reserve != n.reserve) return false;
        if (this.minBatch != n.minBatch) return false;
        if (this.maxBatch != n.maxBatch) return false;
        if (this.ctlAdmitted != n.ctlAdmitted) return false;
        if (this.ctlDropped != n.ctlDropped) return false;
        if (this.ctlSent != n.ctlSent) return false;
        if (this.ctlWaitMaxUs != n.ctlWaitMaxUs) return false;
        if (this.mediaDropped != n.mediaDropped) return false;
        if (this.ctlDepthCur != n.ctlDepthCur) return false;
        if (this.ctlDepthMax != n.ctlDepthMax) return false;
        if (this.ctlSessionDepthMax != n.ctlSessionDepthMax) return false;
        if (this.schedOpControl != n.schedOpControl) return false;
        if (this.schedOpMedia != n.schedOpMedia) return false;
        if (this.ownerViolations != n.ownerViolations) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies the result by 31 and adds the next field's Long.hashCode, which
        // XORs the value's high and low 32 bits, and the int arithmetic wraps on overflow.
        // Example: Long.hashCode(1L) and Long.hashCode(4294967296L) are both 1, so two snapshots
        // that differ only that way in one field share a hash, while equals still tells them
        // apart. With every field zero the result is 0.
        int result = Long.hashCode(policyVersion);
        result = 31 * result + Long.hashCode(enabled);
        result = 31 * result + Long.hashCode(state);
        result = 31 * result + Long.hashCode(reserve);
        result = 31 * result + Long.hashCode(minBatch);
        result = 31 * result + Long.hashCode(maxBatch);
        result = 31 * result + Long.hashCode(ctlAdmitted);
        result = 31 * result + Long.hashCode(ctlDropped);
        result = 31 * result + Long.hashCode(ctlSent);
        result = 31 * result + Long.hashCode(ctlWaitMaxUs);
        result = 31 * result + Long.hashCode(mediaDropped);
        result = 31 * result + Long.hashCode(ctlDepthCur);
        result = 31 * result + Long.hashCode(ctlDepthMax);
        result = 31 * result + Long.hashCode(ctlSessionDepthMax);
        result = 31 * result + Long.hashCode(schedOpControl);
        result = 31 * result + Long.hashCode(schedOpMedia);
        result = 31 * result + Long.hashCode(ownerViolations);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field as name=value in declaration order, which is also the constructor's
        // parameter order.
        return "HevCtlPriStats(policyVersion=" + policyVersion + ", enabled=" + enabled + ", state=" + state + ", reserve=" + reserve + ", minBatch=" + minBatch + ", maxBatch=" + maxBatch + ", ctlAdmitted=" + ctlAdmitted + ", ctlDropped=" + ctlDropped + ", ctlSent=" + ctlSent + ", ctlWaitMaxUs=" + ctlWaitMaxUs + ", mediaDropped=" + mediaDropped + ", ctlDepthCur=" + ctlDepthCur + ", ctlDepthMax=" + ctlDepthMax + ", ctlSessionDepthMax=" + ctlSessionDepthMax + ", schedOpControl=" + schedOpControl + ", schedOpMedia=" + schedOpMedia + ", ownerViolations=" + ownerViolations + ")";
    }
}
