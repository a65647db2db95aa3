/*
 * Immutable retry record holding an attempt count, the millisecond time of the next attempt and a
 * foreground-retry flag, with value equality across all three fields.
 */
package app.vpn;

public final class RetryState {
    public final int attempts;
    public final long nextAttemptAtMs;
    public final boolean retryOnForeground;

    /**
     * The constructor takes nextAttemptAtMs first and attempts second, unlike the field order. For
     * example, new RetryState(3, 5, true) gives nextAttemptAtMs=3 and attempts=5, because the int
     * 3 is widened to long without complaint.
     */
    public RetryState(long nextAttemptAtMs, int attempts, boolean retryOnForeground) {
        this.attempts = attempts;
        this.nextAttemptAtMs = nextAttemptAtMs;
        this.retryOnForeground = retryOnForeground;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof RetryState && this.attempts == ((RetryState) o).attempts && this.nextAttemptAtMs == ((RetryState) o).nextAttemptAtMs && this.retryOnForeground == ((RetryState) o).retryOnForeground);
    }

    @Override
    public final int hashCode() {
        // Hashes fields in the order attempts, nextAttemptAtMs, retryOnForeground, each step
        // multiplied by 31.
        return (((((Integer.hashCode(this.attempts) * 31) + Long.hashCode(this.nextAttemptAtMs)) * 31) + Boolean.hashCode(this.retryOnForeground)));
    }

    @Override
    public final String toString() {
        return "RetryState(attempts=" + this.attempts + ", nextAttemptAtMs=" + this.nextAttemptAtMs + ", retryOnForeground=" + this.retryOnForeground + ")";
    }
}
