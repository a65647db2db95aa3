/*
 * Forwards variant, label and both callbacks to showErrorDialog, together with obj cast to R.q_2
 * and R.e_2.T(1), and returns U4.p_2.a on every call.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

public final class LabelledActionBlock implements h5.e_2 {
    public final int variant;
    public final String label;
    public final h5.a_2 onClick;
    public final h5.a_2 onDismiss;

    public LabelledActionBlock(int i, String str, h5.a_2 clickCallback, h5.a_2 clickCallback2, int i2) {
        this.variant = i;
        this.label = str;
        this.onClick = clickCallback;
        this.onDismiss = clickCallback2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        R.q_2 composer = (R.q_2) obj;
        int flags = R.e_2.T(1);
        VpnScreens.showErrorDialog(this.variant, this.label, this.onClick, this.onDismiss, composer, flags);
        return U4.p_2.a;
    }
}
