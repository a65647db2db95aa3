/*
 * Runnable that forwards a stored Intent to MyVpnService. Mode 0 calls handleStart, and every
 * other value calls handleStop.
 */
package app.vpn;

import android.content.Intent;

import com.soltanex.MyVpnService;

public final class VpnIntentCommand implements Runnable {
    public final int mode;

    public final MyVpnService service;
    public final Intent intent;

    public VpnIntentCommand(MyVpnService myVpnService, Intent intent, int i) {
        this.mode = i;
        this.service = myVpnService;
        this.intent = intent;
    }

    @Override
    public final void run() {
        // Because default catches all non-zero modes, an unexpected mode runs handleStop instead
        // of failing.
        switch (this.mode) {
            case 0:
                MyVpnService.handleStart(this.service, this.intent);
                return;
            default:
                MyVpnService.handleStop(this.service, this.intent);
                return;
        }
    }
}
