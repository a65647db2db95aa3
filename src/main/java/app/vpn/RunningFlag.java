/*
 * Process-wide AtomicBoolean, initially false, exposed through a static field for atomic checks
 * and updates.
 */
package app.vpn;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RunningFlag {
    public static final AtomicBoolean flag = new AtomicBoolean(false);
}
