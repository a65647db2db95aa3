/*
 * Forwards a single boolean to one of two composable calls when invoked with two arguments, the
 * first cast to R.q_2. The kind given to the constructor decides the call: 0 goes to
 * VpnScreens.showCashbackCard, any other value to AlertScreens.drawIndicator, and both get
 * R.e_2.T(1) and the same flag.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

public final class LaunchWrapper implements h5.e_2 {
    public final int kind;
    public final boolean enabled;

    public LaunchWrapper(int flags, int kind, boolean enabled) {
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        R.q_2 composer  = (R.q_2) p0;
        int intValue = ((Integer) p1).intValue();

        switch (this.kind) {

            case 0: {

                VpnScreens.showCashbackCard(

                        R.e_2.T(1),

                        composer,

                        this.enabled
                );

                return U4.p_2.a;
            }

            default: {

                AlertScreens.drawIndicator(

                        R.e_2.T(1),

                        composer,

                        this.enabled
                );

                return U4.p_2.a;
            }
        }
    }
}
