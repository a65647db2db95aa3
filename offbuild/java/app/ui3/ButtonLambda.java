/*
 * Holds the arguments for one expandable card and, when invoked with a composer, renders it by
 * passing them unchanged to ComposeScreens.ExpandableCard. The incoming change value is unboxed
 * but not used, and the fixed value R.e_2.T(1) goes in its place.
 */
package app.ui3;

public final class ButtonLambda implements h5.Function2 {
    public ButtonLambda(String title, String text, String hint, boolean enabled, h5.a_2 icon, int i) {
        this.title = title;
        this.text = text;
        this.hint = hint;
        this.enabled = enabled;
        this.icon = icon;
    }

    public final boolean enabled;
    public final String hint;
    public final h5.a_2 icon;
    public final String text;
    public final String title;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        R.q_2 composer = (R.q_2) composerArg;
        ((Integer) changedArg).intValue();
        int changed = R.e_2.T(1);
        ComposeScreens.ExpandableCard(this.title, this.text, this.hint, this.enabled, this.icon, composer, changed);
        return U4.Unit.INSTANCE;
    }
}
