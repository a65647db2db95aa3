/*
 * Captures a duration and an enabled flag and forwards them to u0.c_2.f when invoked, replacing
 * the incoming change value with R.e_2.T(1).
 */
package app.ui3;

public final class FlagLambda implements h5.Function2 {
    public FlagLambda(long duration, int i, boolean enabled) {
        this.duration = duration;
        this.enabled = enabled;
    }

    public final long duration;
    public final boolean enabled;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        R.q_2 composer = (R.q_2) composerArg;
        ((Integer) changedArg).intValue();
        int changed = R.e_2.T(1);
        u0.c_2.f(this.duration, this.enabled, composer, changed);
        return U4.Unit.INSTANCE;
    }
}
