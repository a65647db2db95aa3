/*
 * Function0 adapter that turns a MyVpnService call on an Intent and start id into a deferred call
 * that returns a value. Mode 0 returns startWithIntent's result, mode 1 returns bindWithIntent's,
 * and any other mode returns resolveWithIntent's.
 */
package app.vpn;

import android.content.Intent;

import com.soltanex.MyVpnService;

import kotlin.jvm.functions.Function0;

public final class VpnServiceCallable implements Function0 {
    public final int mode;

    public final MyVpnService service;
    public final Intent intent;
    public final int startId;

    /**
     * The start id comes third and the mode fourth. Both are ints, so swapping them compiles. The
     * captured values are reused unchanged on every invoke.
     */
    public VpnServiceCallable(MyVpnService myVpnService, Intent intent, int i, int i2) {
        this.mode = i2;
        this.service = myVpnService;
        this.intent = intent;
        this.startId = i;
    }

    @Override
    public final Object invoke() {
        // Every value other than 0 and 1, including negatives, falls through to resolveWithIntent.
        switch (this.mode) {
            case 0:
                Intent intent = this.intent;
                int i = this.startId;
                MyVpnService myVpnService = this.service;
                return MyVpnService.startWithIntent(myVpnService, intent, i);
            case 1:
                Intent intent2 = this.intent;
                int i2 = this.startId;
                MyVpnService myVpnService2 = this.service;
                return MyVpnService.bindWithIntent(myVpnService2, intent2, i2);
            default:
                Intent intent3 = this.intent;
                int i3 = this.startId;
                MyVpnService myVpnService3 = this.service;
                return MyVpnService.resolveWithIntent(myVpnService3, intent3, i3);
        }
    }
}
