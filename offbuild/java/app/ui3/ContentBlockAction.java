/*
 * Passes both callbacks and obj, cast to R.q_2, to showActionButton when mode is 0, or to
 * ConfirmDialog for any other mode.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

public final class ContentBlockAction implements h5.e_2 {
    public final int mode;
    public final h5.a_2 onPrimary;
    public final h5.a_2 onSecondary;

    public ContentBlockAction(int i, int mode, h5.a_2 clickCallback, h5.a_2 clickCallback2) {
        this.mode = mode;
        this.onPrimary = clickCallback;
        this.onSecondary = clickCallback2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        R.q_2 composer = (R.q_2) obj;
        switch (this.mode) {
            case 0:
                // Mode 0 passes 49 to R.e_2.T and the other path passes 7. Each constant belongs
                // with its own call.
                int flags = R.e_2.T(49);
                VpnScreens.showActionButton(this.onPrimary, this.onSecondary, composer, flags);
                break;
            default:
                int flags2 = R.e_2.T(7);
                VpnScreensKt.ConfirmDialog(this.onPrimary, this.onSecondary, composer, flags2);
                break;
        }
        return U4.p_2.a;
    }
}
