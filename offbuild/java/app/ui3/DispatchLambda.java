/*
 * Chooses by kind between three composables that each take a boolean and one callback or content
 * object. Kind 0 shows the help card, kind 1 the privacy dialog, and any other kind applies
 * AppTheme around the stored content.
 */
package app.ui3;

import app.theme.Theme;

public final class DispatchLambda implements h5.Function2 {
    public DispatchLambda(boolean flag, U4.c_2 action, int i, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.action = action;
    }

    public final U4.c_2 action;
    public final boolean flag;
    public final int kind;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0:
                // The action is cast separately in each branch. An object of the wrong type for
                // its kind is only caught here, as a ClassCastException at invoke time, not in the
                // constructor.
                h5.a_2 clickCallback = (h5.a_2) this.action;
                R.q_2 composer = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed = R.e_2.T(49);
                ComposeScreens.HelpCard(this.flag, clickCallback, composer, changed);
                break;
            case 1:
                h5.a_2 clickCallback2 = (h5.a_2) this.action;
                R.q_2 composer2 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed2 = R.e_2.T(49);
                ScreenComposables.PrivacyDialog(this.flag, clickCallback2, composer2, changed2);
                break;
            default:
                Z.a_2 content = (Z.a_2) this.action;
                R.q_2 composer3 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed3 = R.e_2.T(49);
                Theme.AppTheme(this.flag, content, composer3, changed3);
                break;
        }
        return U4.Unit.INSTANCE;
    }
}
