/*
 * Holds a name and two callbacks and, when invoked, forwards them with the first argument to one
 * of two screen calls. The two constructors take the same types in a different order, and that
 * order alone sets kind: (action, handler) gives 1 and ChoiceCard, (handler, action) gives 0 and
 * showConnectionContent.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

public final class DialogBlock implements h5.e_2 {
    public final int kind;
    public final String name;
    public final h5.a_2 action;
    public final h5.c_2 handler;

    public DialogBlock(String name, h5.a_2 action, h5.c_2 handler, int flags) {

        this.kind = 1;
        this.name = name;
        this.action = action;
        this.handler = handler;
    }

    public DialogBlock(String name, h5.c_2 handler, h5.a_2 action, int flags) {

        this.kind = 0;
        this.name = name;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        R.q_2 composer  = (R.q_2) p0;
        int intValue = ((Integer) p1).intValue();
        switch (this.kind) {
            case 0:
                VpnScreens.showConnectionContent(R.e_2.T(1), composer, this.action, this.handler, this.name);
                return U4.p_2.a;
            default:
                VpnScreensKt.ChoiceCard(R.e_2.T(49), composer, this.action, this.handler, this.name);
                return U4.p_2.a;
        }
    }
}
