/*
 * Runnable that defers one of two static MyVpnService timer callbacks and carries two long times
 * to it. The constructor overload that is called fixes kind, and kind in turn fixes how run casts
 * target: the SubmarineConfig constructor sets 0 and leads to onSubmarineTimer, while the
 * OwnerToken constructor sets 1 and leads to onOwnerTimer.
 */
package app.vpn;

import com.soltanex.MyVpnService;

public final class VpnServiceTimedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final MyVpnService service;
    public final long timestampMs;
    public final long deadlineMs;

    public VpnServiceTimedTask(SubmarineConfig target, MyVpnService service, long timestampMs, long deadlineMs) {
        kind = 0;
        this.target = target;
        this.service = service;
        this.timestampMs = timestampMs;
        this.deadlineMs = deadlineMs;
    }

    public VpnServiceTimedTask(MyVpnService service, OwnerToken target, long timestampMs, long deadlineMs) {
        kind = 1;
        this.service = service;
        this.target = target;
        this.timestampMs = timestampMs;
        this.deadlineMs = deadlineMs;
    }

    @Override public void run() {
        // kind is set only by the constructors, so the cast to OwnerToken always matches what was
        // stored.
        if (kind != 0) {
            MyVpnService owner = service;
            OwnerToken token = (OwnerToken)target;
            MyVpnService.onOwnerTimer(owner, token, timestampMs, deadlineMs);
        } else {
            SubmarineConfig config = (SubmarineConfig)target;
            MyVpnService owner = service;
            long timestamp = timestampMs;
            long deadline = deadlineMs;
            // onSubmarineTimer takes the config before the service, the reverse of the argument
            // order of onOwnerTimer.
            MyVpnService.onSubmarineTimer(config, owner, timestamp, deadline);
        }
    }
}
