/*
 * Holds a MyVpnService and a SocksSession handle together in two final fields and has no behavior.
 */
package app.vpn;

import com.soltanex.MyVpnService;

public final class ServiceBinding {
    public final MyVpnService service;
    public final SocksSession handle;

    public ServiceBinding(MyVpnService service, SocksSession handle) {
        this.service = service;
        this.handle = handle;
    }
}
