/*
 * Packs three untyped arguments and a kind so one class can draw five different composables;
 * invoke casts the arguments back to the types the chosen screen needs. Kind 0 draws a
 * connection-state view, 1 a message card, 2 a help item, 3 a key-value line, and any other kind
 * the protocol picker. Each branch ignores the incoming change value and uses its own constant
 * through R.e_2.T.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

import java.util.List;

public final class MultiLambda implements h5.Function2 {
    /**
     * This constructor always sets kind 3 and stores the modifier in second, between the key and
     * the value, which is the slot case 3 reads it from.
     */
    public MultiLambda(d0.o_2 modifier, String first, String third, int i) {
        this.kind = 3;
        this.second = modifier;
        this.first = first;
        this.third = third;
    }

    /**
     * Argument order must match the kind, because a mismatched type only fails with a
     * ClassCastException when invoke runs.
     */
    public MultiLambda(Object first, Object second, Object third, int i, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final Object first;
    public final int kind;
    public final Object second;
    public final Object third;

    @Override // h5.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0:
                Object action = this.first;
                Object target = this.second;
                Object callback = this.third;
                R.q_2 composer = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed = R.e_2.T(1);
                u0.c_2.b((ConnectionState) action, (d0.o_2) target, (h5.a_2) callback, composer, changed);
                break;
            case 1:
                String title = (String) this.first;
                String message = (String) this.second;
                h5.a_2 clickCallback = (h5.a_2) this.third;
                R.q_2 composer2 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed2 = R.e_2.T(385);
                VpnScreens.showMessageCard(title, message, clickCallback, composer2, changed2);
                break;
            case 2:
                String helpTitle = (String) this.first;
                String helpText = (String) this.second;
                String helpHint = (String) this.third;
                R.q_2 composer3 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed3 = R.e_2.T(439);
                ComposeScreens.HelpItem(helpTitle, helpText, helpHint, composer3, changed3);
                break;
            case 3:
                // Case 3 reads second before first because second holds the modifier, which
                // KeyValueLine takes as its first parameter.
                d0.o_2 modifier = (d0.o_2) this.second;
                String key = (String) this.first;
                String value = (String) this.third;
                R.q_2 composer4 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed4 = R.e_2.T(433);
                ComposeScreens.KeyValueLine(modifier, key, value, composer4, changed4);
                break;
            default:
                // The default branch expects first to be a List, second the selected String and
                // third an h5.c_2 callback.
                List list = (List) this.first;
                String selected = (String) this.second;
                h5.c_2 onSelect = (h5.c_2) this.third;
                R.q_2 composer5 = (R.q_2) composerArg;
                ((Integer) changedArg).intValue();
                int changed5 = R.e_2.T(3127);
                ComposeScreens.ProtocolPicker(list, selected, onSelect, composer5, changed5);
                break;
        }
        return U4.Unit.INSTANCE;
    }
}
