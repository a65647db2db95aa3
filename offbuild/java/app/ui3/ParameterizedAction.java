package app.ui3;

/**
 * Draws a blinking badge for kinds 0 and 1, or subtitle text for kind 2, reading value as a
 * modifier or as a String to match. The constructor that ran decides what value holds.
 */
public final class ParameterizedAction implements h5.e_2 {
    public final int kind;
    public final int level;
    public final Object value;

    /**
     * The fourth argument must be 0 or 1. Any other kind reaches the default branch, where casting
     * the stored modifier to String throws ClassCastException.
     */
    public ParameterizedAction(int i, d0.o_2 modifier, int i2, int i3) {
        this.kind = i3;
        this.level = i;
        this.value = modifier;
    }

    public ParameterizedAction(String str, int i) {
        this.kind = 2;
        this.value = str;
        this.level = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                d0.o_2 modifier = (d0.o_2) this.value;
                int flags = R.e_2.T(1);
                AlertScreens.drawBlinkingBadge(this.level, flags, (R.q_2) obj, modifier);
                break;
            case 1:
                d0.o_2 modifier2 = (d0.o_2) this.value;
                int flags2 = R.e_2.T(1);
                AlertScreens.drawBlinkingBadge(this.level, flags2, (R.q_2) obj, modifier2);
                break;
            default:
                String str = (String) this.value;
                VpnScreensKt.SubtitleText(str, (R.q_2) obj, R.e_2.T(this.level | 1));
                break;
        }
        return U4.p_2.a;
    }
}
