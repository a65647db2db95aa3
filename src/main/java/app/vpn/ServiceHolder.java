/*
 * Wraps one MyVpnService reference in a final field for passing around.
 */
package app.vpn;

import com.soltanex.MyVpnService;

public final class ServiceHolder {

    public final MyVpnService service;

    public ServiceHolder(MyVpnService service) {
        this.service = service;
    }
}
