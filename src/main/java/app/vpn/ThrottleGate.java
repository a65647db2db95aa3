package app.vpn;

public final class ThrottleGate {
    public long lastTimeMs;
    public long lastKey;

    // True when the same key was recorded less than 5 seconds before the given time.
    public final synchronized boolean isWithinWindow(long j, long j2) {
        long j3 = this.lastKey;
        // A negative lastKey never matches. Example: key 7 at 1000 ms matches until 5999 ms.
        return j3 >= 0 && j2 == j3 && j - this.lastTimeMs < 5000;
    }
}
