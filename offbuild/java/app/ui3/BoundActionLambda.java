/*
 * Forwards to one of two composable calls, depending on which constructor built the object. status
 * holds a second callback for kind 0 and a String for kind 1.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

public final class BoundActionLambda implements h5.e_2 {
    public final int kind;
    public final int flags;
    public final h5.a_2 onAction;
    public final Object status;

    public BoundActionLambda(int i, int i2, h5.a_2 clickCallback, h5.a_2 clickCallback2) {
        this.kind = 0;
        this.flags = i;
        this.onAction = clickCallback;
        this.status = clickCallback2;
    }

    public BoundActionLambda(String str, h5.a_2 clickCallback, int i) {
        this.kind = 1;
        this.status = str;
        this.onAction = clickCallback;
        this.flags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // This cast holds only because the four-argument constructor stored a callback in
                // status.
                h5.a_2 clickCallback = (h5.a_2) this.status;
                int changedFlags = R.e_2.T(7);
                VpnScreens.showRowAction(this.flags, this.onAction, clickCallback, (R.q_2) obj, changedFlags);
                break;
            default:
                String str = (String) this.status;
                // The low bit is forced on: flags 6 gives T(7), and flags 7 stays 7.
                int changedFlags2 = R.e_2.T(this.flags | 1);
                VpnScreensKt.ActionCard(str, this.onAction, (R.q_2) obj, changedFlags2);
                break;
        }
        return U4.p_2.a;
    }
}
