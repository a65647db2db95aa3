package app.vpn;

public final class ThrottleGate {
    public long lastTimeMs;
    public long lastKey;

    // True when the same key was recorded less than 5 seconds before the given time.
    public final synchronized boolean isWithinWindow(long nowMs, long key) {
        // A negative lastKey never matches. Example: key 7 at 1000 ms matches until 5999 ms.
        return this.lastKey >= 0 && key == this.lastKey && nowMs - this.lastTimeMs < 5000;
    }
}
