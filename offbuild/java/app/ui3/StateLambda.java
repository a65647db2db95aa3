/*
 * Draws a server entry as a tariff card for kind 0, or as a plan card for any other kind, passing
 * the same entry, enabled flag and action to both.
 */
package app.ui3;

public final class StateLambda implements h5.Function2 {
    public StateLambda(ServerEntry2 state, boolean enabled, h5.a_2 action, int i, int kind) {
        this.kind = kind;
        this.state = state;
        this.enabled = enabled;
        this.action = action;
    }

    public final h5.a_2 action;
    public final boolean enabled;
    public final int kind;
    public final ServerEntry2 state;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        // Both branches compute the same R.e_2.T(1) value, so the kind only changes which
        // ComposeScreens function receives the arguments.
        switch (this.kind) {
            case 0:
                R.q_2 composer = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed = R.e_2.T(1);
                ComposeScreens.TariffCard(this.state, this.enabled, this.action, composer, changed);
                break;
            default:
                R.q_2 composer2 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed2 = R.e_2.T(1);
                ComposeScreens.PlanCard(this.state, this.enabled, this.action, composer2, changed2);
                break;
        }
        return U4.Unit.INSTANCE;
    }
}
