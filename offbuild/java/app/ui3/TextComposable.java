/*
 * Draws either a tariff badge or a status widget, picked by the kind given to the constructor, and
 * data must match it: a Tariff for kind 0 and a VpnStatusWidget otherwise, or the cast in invoke
 * throws ClassCastException. Both branches skip drawing and only call P() when the second
 * argument's low two bits are 2 and B() returns true.
 */
package app.ui3;

import app.theme.Palette;

public final class TextComposable implements h5.e_2 {
    public final int kind;
    public final Object data;

    public TextComposable(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        if (this.kind == 0) {
            R.q_2 composer  = (R.q_2) p0;
            if ((((Number) p1).intValue() & 3) == 2 && composer.B()) {
                composer.P();
            } else {
                O.p1_2.b(((Tariff) this.data).badge, androidx.compose.foundation.layout.b_2.h(d0.l_2.a, 8, 2), Palette.textColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, ((O.u1_2) composer.k(O.v1_2.a)).o, composer, 48, 0, 65528);
            }
            return U4.p_2.a;
        }
        R.q_2 composer = (R.q_2) p0;
        if ((((Number) p1).intValue() & 3) == 2 && composer.B()) {
            composer.P();
        } else {
            ((VpnStatusWidget) this.data).Content(0, composer);
        }
        return U4.p_2.a;
    }
}
