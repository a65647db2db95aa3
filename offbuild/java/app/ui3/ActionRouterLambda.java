/*
 * Maps kind to a single screen or dialog call and passes that call the stored action, obj cast to
 * R.q_2, and a value from R.e_2.T. Every kind returns U4.p_2.a.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

public final class ActionRouterLambda implements h5.e_2 {
    public final int kind;
    public final h5.a_2 action;

    /**
     * kind is taken from the third argument, so (action, x, 3) reaches BindDialog whatever x is.
     */
    public ActionRouterLambda(h5.a_2 clickCallback, int i, int i2) {
        this.kind = i2;
        this.action = clickCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                R.q_2 composer2 = (R.q_2) obj;
                // Most branches pass 7 to R.e_2.T, while case 1 passes 49 and the default passes
                // 1. Keep each constant with its own call when moving branches.
                int flags = R.e_2.T(7);
                VpnScreens.showServerPicker(this.action, composer2, flags);
                break;
            case 1:
                R.q_2 composer3 = (R.q_2) obj;
                int flags2 = R.e_2.T(49);
                VpnScreens.showBuildLabel(this.action, composer3, flags2);
                break;
            case 2:
                R.q_2 composer4 = (R.q_2) obj;
                int flags3 = R.e_2.T(7);
                AlertScreens.drawAlertScreen(this.action, composer4, flags3);
                break;
            case 3:
                R.q_2 composer5 = (R.q_2) obj;
                int flags4 = R.e_2.T(7);
                VpnScreensKt.BindDialog(this.action, composer5, flags4);
                break;
            case 4:
                R.q_2 composer6 = (R.q_2) obj;
                int flags5 = R.e_2.T(7);
                VpnScreensKt.InfoDialog(this.action, composer6, flags5);
                break;
            case 5:
                R.q_2 composer7 = (R.q_2) obj;
                int flags6 = R.e_2.T(7);
                VpnScreensKt.ServerInfoDialog(this.action, composer7, flags6);
                break;
            case 6:
                R.q_2 composer8 = (R.q_2) obj;
                int flags7 = R.e_2.T(7);
                VpnScreensKt.HysteriaSettingsDialog(this.action, composer8, flags7);
                break;
            case 7:
                R.q_2 composer9 = (R.q_2) obj;
                int flags8 = R.e_2.T(7);
                VpnScreensKt.RoutingDialog(this.action, composer9, flags8);
                break;
            // Kind 8 and any value outside 0 to 7, negatives included, reach ConnectionDialog.
            default:
                R.q_2 composer10 = (R.q_2) obj;
                int flags9 = R.e_2.T(1);
                VpnScreensKt.ConnectionDialog(this.action, composer10, flags9);
                break;
        }
        return U4.p_2.a;
    }
}
