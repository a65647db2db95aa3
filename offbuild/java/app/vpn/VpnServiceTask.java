/*
 * TeardownTask that runs MyVpnService.stopTunnel when mode is 0 and restartTunnel for every other
 * mode, against the service captured at construction.
 */
package app.vpn;

import com.soltanex.MyVpnService;

public final class VpnServiceTask implements TeardownTask {
    public final int mode;
    public final MyVpnService service;

    public VpnServiceTask(MyVpnService service, int i) {
        this.mode = i;
        this.service = service;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                MyVpnService.stopTunnel(this.service);
                return;
            default:
                MyVpnService.restartTunnel(this.service);
                return;
        }
    }
}
