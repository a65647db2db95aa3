/*
 * Runnable that carries an Intent and a start id for MyVpnService. Mode 0 routes them to
 * handleIntent, and any other mode routes them to handleIntentAsync.
 */
package app.vpn;

import android.content.Intent;

import com.soltanex.MyVpnService;

public final class VpnIntentTask implements Runnable {
    public final int mode;

    public final MyVpnService service;
    public final Intent intent;
    public final int startId;

    /**
     * Argument order differs from field order: the third parameter is the start id and the fourth
     * is the mode. Swapping them compiles and silently changes which handler runs.
     */
    public VpnIntentTask(MyVpnService myVpnService, Intent intent, int i, int i2) {
        this.mode = i2;
        this.service = myVpnService;
        this.intent = intent;
        this.startId = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Intent intent = this.intent;
                int i = this.startId;
                MyVpnService.handleIntent(this.service, intent, i);
                return;
            default:
                Intent intent2 = this.intent;
                int i2 = this.startId;
                MyVpnService.handleIntentAsync(this.service, intent2, i2);
                return;
        }
    }
}
