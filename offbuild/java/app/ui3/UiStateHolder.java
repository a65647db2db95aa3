package app.ui3;

/**
 * Process-wide state created once when the class loads. It starts at false and empty strings, and
 * all values share one R.S_2 policy.
 */
public abstract class UiStateHolder {
    public static final R.f0_2 enabledState;
    public static final R.f0_2 nameState;
    public static final R.f0_2 textState;

    static {
        Boolean bool = Boolean.FALSE;
        R.S_2 policy = R.S_2.f;
        enabledState = R.e_2.H(bool, policy);
        nameState = R.e_2.H("", policy);
        textState = R.e_2.H("", policy);
    }

    public static final boolean isEnabled() {
        return (Boolean) enabledState.getValue();
    }

    public static final void setEnabled(boolean z) {
        enabledState.setValue(z);
    }

    public static final void setText(String str) {
        textState.setValue(str);
    }
}
