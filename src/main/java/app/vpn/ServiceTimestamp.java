/*
 * Holds a MyVpnService together with a long timestampMs in two final fields and has no behavior.
 */
package app.vpn;

import com.soltanex.MyVpnService;

public final class ServiceTimestamp {
    public final MyVpnService service;
    public final long timestampMs;

    public ServiceTimestamp(MyVpnService service, long timestampMs) {
        this.service = service;
        this.timestampMs = timestampMs;
    }
}
