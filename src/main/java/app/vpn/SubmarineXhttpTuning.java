/*
 * Immutable pair of a post interval in milliseconds and an xudp concurrency count, compared and
 * hashed by value. IntervalPolicy's default instance is (5, 16).
 */
package app.vpn;

public final class SubmarineXhttpTuning {
    public final int postIntervalMs;
    public final int xudpConcurrency;

    /**
     * Nothing here checks the values. IntervalPolicy's sanitizeInterval and sanitizeConcurrency
     * restrict ints to the allowed sets.
     */
    public SubmarineXhttpTuning(int postIntervalMs, int xudpConcurrency) {
        this.postIntervalMs = postIntervalMs;
        this.xudpConcurrency = xudpConcurrency;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof SubmarineXhttpTuning && this.postIntervalMs == ((SubmarineXhttpTuning) o).postIntervalMs && this.xudpConcurrency == ((SubmarineXhttpTuning) o).xudpConcurrency);
    }

    @Override
    public final int hashCode() {
        return (Integer.hashCode(this.postIntervalMs) * 31) + Integer.hashCode(this.xudpConcurrency);
    }

    @Override
    public final String toString() {
        return "SubmarineXhttpTuning(postIntervalMs=" + this.postIntervalMs + ", xudpConcurrency=" + this.xudpConcurrency + ")";
    }
}
