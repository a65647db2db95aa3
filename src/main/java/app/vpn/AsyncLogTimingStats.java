package app.vpn;

/**
 * Immutable timing snapshot. toString prints the name HevAsyncLogTimingStats, not the class name.
 */
public final class AsyncLogTimingStats {
    public final long policyVersion;
    public final long enqueueCpuMaxUs;
    public final long timingErrors;

    /**
     * The arguments follow field order. All three are longs, so transposed arguments still
     * compile.
     */
    public AsyncLogTimingStats(long policyVersion, long enqueueCpuMaxUs, long timingErrors) {
        this.policyVersion = policyVersion;
        this.enqueueCpuMaxUs = enqueueCpuMaxUs;
        this.timingErrors = timingErrors;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof AsyncLogTimingStats && this.policyVersion == ((AsyncLogTimingStats) o).policyVersion && this.enqueueCpuMaxUs == ((AsyncLogTimingStats) o).enqueueCpuMaxUs && this.timingErrors == ((AsyncLogTimingStats) o).timingErrors);
    }

    @Override
    public final int hashCode() {
        return (((((Long.hashCode(this.policyVersion) * 31) + Long.hashCode(this.enqueueCpuMaxUs)) * 31) + Long.hashCode(this.timingErrors)));
    }

    @Override
    public final String toString() {
        return "HevAsyncLogTimingStats(policyVersion=" + this.policyVersion + ", enqueueCpuMaxUs=" + this.enqueueCpuMaxUs + ", timingErrors=" + this.timingErrors + ")";
    }
}
