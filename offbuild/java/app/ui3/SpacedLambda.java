/*
 * Stores three float values and passes them, in start, top, end order, to
 * ScreenComposables.drawAccent when invoked. The fixed value R.e_2.T(385) goes in place of the
 * incoming change value.
 */
package app.ui3;

public final class SpacedLambda implements h5.Function2 {
    public SpacedLambda(float paddingStart, float paddingTop, float paddingEnd, int i) {
        this.paddingStart = paddingStart;
        this.paddingTop = paddingTop;
        this.paddingEnd = paddingEnd;
    }

    public final float paddingEnd;
    public final float paddingStart;
    public final float paddingTop;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        R.q_2 composer = (R.q_2) composerArg;
        ((Integer) changedArg).intValue();
        int changed = R.e_2.T(385);
        ScreenComposables.drawAccent(this.paddingStart, this.paddingTop, this.paddingEnd, composer, changed);
        return U4.Unit.INSTANCE;
    }
}
