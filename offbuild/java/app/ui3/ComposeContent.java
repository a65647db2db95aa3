/*
 * Draws one of two pieces of UI tied to one R.Y_2 state, chosen by the kind the caller passes; any
 * kind other than 0 takes the text branch. Each branch first checks the low two bits of the second
 * argument: when they equal 2 and B() returns true, only P() is called. Otherwise the branch gets
 * a callback object from K(), builds a new one only when K() returned the R.m_2.a instance, and
 * hands that new one to f0.
 */
package app.ui3;

import app.theme.Palette;

public final class ComposeContent implements h5.e_2 {
    public final int kind;
    public final R.Y_2 state;

    public ComposeContent(R.Y_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        if (this.kind != 0) {
            R.q_2 composer = (R.q_2) p0;
            // For example p1 = 6 gives 6 & 3 = 2, so if B() is true no other work is done; p1 = 1
            // gives 1 and the full branch runs.
            if ((((Number) p1).intValue() & 3) == 2 && composer.B()) {
                composer.P();
            } else {
                // Reads the state's current string on every run and passes it, with the callback
                // from K() or the new StateSetter and the Palette colours, to O.H0_2.a.
                String str = (String) this.state.getValue();
                composer.V(1051593500);
                Object remembered = composer.K();
                R.S_2 composerEmpty = R.m_2.a;
                if (remembered == composerEmpty) {
                    remembered = new StateSetter(this.state, 2);
                    composer.f0(remembered);
                }
                h5.c_2 function1 = (h5.c_2) remembered;
                composer.q(false);
                O.B0_2 defaults = O.B0_2.a;
                long primary = Palette.primary;
                long secondary = Palette.secondary;
                long onSurface = Palette.onSurface;
                O.H0_2.a(str, function1, null, false, null, null, null, null, null, true, 0, 0, null, O.B0_2.c(
                        primary,
                        primary,
                        Palette.surface,
                        secondary,
                        onSurface, composer), composer, 48, 12582912, 4063228);
            }
            return U4.p_2.a;
        }
        R.q_2 composer = (R.q_2) p0;
        if ((((Number) p1).intValue() & 3) == 2 && composer.B()) {
            composer.P();
        } else {
            composer.V(367626231);
            Object remembered = composer.K();
            R.S_2 composerEmpty = R.m_2.a;
            if (remembered == composerEmpty) {
                remembered = new FlagResetter(this.state, 14);
                composer.f0(remembered);
            }
            h5.a_2 clickCallback = (h5.a_2) remembered;
            composer.q(false);
            O.S_2.d(clickCallback, null, false, null, null, null, ScreenLambdas.buttonContent, composer, 805306374, 510);
        }
        return U4.p_2.a;
    }
}
