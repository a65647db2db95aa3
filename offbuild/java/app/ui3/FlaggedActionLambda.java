/*
 * Draws an alert item when kind is 0 and a details link for any other kind, forwarding value,
 * enabled, onAction and obj to either one.
 */
package app.ui3;

public final class FlaggedActionLambda implements h5.e_2 {
    public final int kind;
    public final Object value;
    public final boolean enabled;
    public final h5.a_2 onAction;

    /**
     * value must be an AppMessage when the last argument is 0 and a String otherwise; any other
     * type makes the cast in invoke throw ClassCastException.
     */
    public FlaggedActionLambda(Object obj, boolean z, h5.a_2 clickCallback, int i, int i2) {
        this.kind = i2;
        this.value = obj;
        this.enabled = z;
        this.onAction = clickCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                AppMessage appMessage = (AppMessage) this.value;
                int flags = R.e_2.T(1);
                AlertScreens.drawAlertItem(appMessage, this.enabled, this.onAction, (R.q_2) obj, flags);
                break;
            default:
                String str = (String) this.value;
                int flags2 = R.e_2.T(49);
                AlertScreens.drawDetailsLink(str, this.enabled, this.onAction, (R.q_2) obj, flags2);
                break;
        }
        return U4.p_2.a;
    }
}
