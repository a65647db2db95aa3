/*
 * Runnable that maps an integer mode to one of thirteen static MyVpnService operations on the
 * stored service. This lets a single class stand in for many posted actions, such as starting,
 * pausing, resuming, reconnecting or resetting the tunnel.
 */
package app.vpn;

import com.soltanex.MyVpnService;

public final class VpnServiceCommand implements Runnable {
    public final int mode;

    public final MyVpnService service;

    public VpnServiceCommand(MyVpnService myVpnService, int i) {
        this.mode = i;
        this.service = myVpnService;
    }

    @Override
    public final void run() {
        // Codes 0 to 11 each select a fixed operation. Any other value, such as 12 or -1, runs
        // resetTunnel, so renumbering these cases changes what an existing mode value does.
        switch (this.mode) {
            case 0:
                MyVpnService.startTunnel(this.service);
                return;
            case 1:
                MyVpnService.reloadConfig(this.service);
                return;
            case 2:
                MyVpnService.pauseTunnel(this.service);
                return;
            case 3:
                MyVpnService.resumeTunnel(this.service);
                return;
            case 4:
                MyVpnService.reconnect(this.service);
                return;
            case 5:
                MyVpnService.applyTuning(this.service);
                return;
            case 6:
                MyVpnService.flushLogs(this.service);
                return;
            case 7:
                MyVpnService.clearState(this.service);
                return;
            case 8:
                MyVpnService.refreshRoutes(this.service);
                return;
            case 9:
                MyVpnService.notifyStatus(this.service);
                return;
            case 10:
                MyVpnService.rebindNotification(this.service);
                return;
            case 11:
                MyVpnService.closeSockets(this.service);
                return;
            default:
                MyVpnService.resetTunnel(this.service);
                return;
        }
    }
}
