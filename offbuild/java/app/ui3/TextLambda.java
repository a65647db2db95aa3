/*
 * Captures a code, a name, a timeout in milliseconds, a detail and a label, and forwards all five
 * in that order to ComposeScreens.FeatureItem when invoked. R.e_2.T(27703) goes in place of the
 * incoming change value, which is only unboxed.
 */
package app.ui3;

public final class TextLambda implements h5.Function2 {
    public TextLambda(int code, String name, long timeoutMs, String detail, String label, int i) {
        this.code = code;
        this.name = name;
        this.timeoutMs = timeoutMs;
        this.detail = detail;
        this.label = label;
    }

    public final int code;
    public final String detail;
    public final String label;
    public final String name;
    public final long timeoutMs;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        R.q_2 composer = (R.q_2) composerArg;
        ((Integer) changedArg).intValue();
        int changed = R.e_2.T(27703);
        ComposeScreens.FeatureItem(this.code, this.name, this.timeoutMs, this.detail, this.label, composer, changed);
        return U4.Unit.INSTANCE;
    }
}
