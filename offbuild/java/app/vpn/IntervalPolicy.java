/*
 * Holds the fixed sets of accepted post intervals and concurrency values, plus a default tuning of
 * 5 and 16. Each sanitize method checks an int against one set and returns the fallback when the
 * value is not a member.
 */
package app.vpn;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class IntervalPolicy {
    /**
     * Membership uses boxed Integer equality. For example, sanitizeInterval(20) returns 20, while
     * sanitizeInterval(7), 0 or a negative returns 5.
     */
    public static final Set allowedIntervals = SetsKt.setOf(new Integer[]{1, 5, 10, 20, 25, 40});
    public static final Set allowedConcurrency = SetsKt.setOf(new Integer[]{1, 4, 5, 10, 16, 25});
    /**
     * The default tuning's two values match the fallbacks returned by the two sanitize methods.
     */
    public static final SubmarineXhttpTuning defaultTuning = new SubmarineXhttpTuning(5, 16);

    // Falls back to 5 when the value is not an allowed interval.
    public static final int sanitizeInterval(int i) {
        Integer num = null;
        Integer valueOf = Integer.valueOf(i);
        if (allowedIntervals.contains(Integer.valueOf(valueOf.intValue()))) {
            num = valueOf;
        }
        if (num != null) {
            return num.intValue();
        }
        return 5;
    }

    // Falls back to 16 when the value is not an allowed concurrency.
    public static final int sanitizeConcurrency(int i) {
        Integer num = null;
        Integer valueOf = Integer.valueOf(i);
        if (allowedConcurrency.contains(Integer.valueOf(valueOf.intValue()))) {
            num = valueOf;
        }
        if (num != null) {
            return num.intValue();
        }
        return 16;
    }
}
