/*
 * Runnable that carries a service and a long value and hands both to a static MyVpnService
 * callback when run: kind 0 goes to onScheduledTick, and any other kind, not only 1, goes to
 * onScheduledTimeout.
 */
package app.vpn;

import com.soltanex.MyVpnService;

public final class ScheduledServiceTask implements Runnable {
    public final int kind;
    public final MyVpnService service;
    public final long value;

    public ScheduledServiceTask(MyVpnService service, long value, int kind) {
        this.kind = kind;
        this.service = service;
        this.value = value;
    }

    @Override public void run() {
        if (kind != 0) {
            MyVpnService.onScheduledTimeout(service, value);
        } else {
            MyVpnService.onScheduledTick(service, value);
        }
    }
}
