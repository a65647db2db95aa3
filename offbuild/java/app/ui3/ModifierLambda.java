/*
 * Forwards a stored time and modifier to u0.c_2.g when invoked.
 */
package app.ui3;

public final class ModifierLambda implements h5.Function2 {
    public ModifierLambda(long time, d0.o_2 modifier, int flags) {
        this.time = time;
        this.modifier = modifier;
        this.flags = flags;
    }

    public final int flags;
    public final d0.o_2 modifier;
    public final long time;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        R.q_2 composer = (R.q_2) composerArg;
        ((Integer) changedArg).intValue();
        // The stored flags always get bit 0 set before going through R.e_2.T, so flags 0 gives
        // T(1) and flags 6 gives T(7).
        int changed = R.e_2.T(this.flags | 1);
        u0.c_2.g(this.time, this.modifier, composer, changed);
        return U4.Unit.INSTANCE;
    }
}
