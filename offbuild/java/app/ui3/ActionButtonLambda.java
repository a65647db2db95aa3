/*
 * Draws one of five clickable controls, chosen by kind, from the action passed in, with obj cast
 * to R.q_2 and U4.p_2.a returned. Kinds 0 and 1 pass the action to O.S_2.d with a lambda from
 * ScreenLambdas, and kind 1 draws nothing when the action is null. Kinds 2, 3 and any other value
 * wrap the action in a DelegatingAction that is kept on obj and reused. That wrapper goes through
 * a modifier chain into O.p1_2.b, together with a fixed string and a color.
 */
package app.ui3;

import app.theme.Palette;

public final class ActionButtonLambda implements h5.e_2 {
    /**
     * Any value other than 0 to 3 takes the default branch, so kind 4 and kind -1 behave the same.
     */
    public final int kind;
    public final h5.a_2 action;

    public ActionButtonLambda(int i, h5.a_2 clickCallback) {
        this.kind = i;
        this.action = clickCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                R.q_2 composer2 = (R.q_2) obj;
                // Only the low two bits of obj2 are tested, here and in every branch. With obj2 =
                // 6, 6 & 3 = 2, so only P() runs when B() is true; obj2 = 7 gives 3, so the branch
                // body runs whatever B() returns.
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.B()) {
                    composer2.P();
                } else {
                    Z.a_2 composableLambda = ScreenLambdas.Lambda12;
                    O.S_2.d(this.action, null, false, null, null, null, composableLambda, composer2, 805306368, 510);
                }
                return U4.p_2.a;
            case 1:
                R.q_2 composer3 = (R.q_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer3.B()) {
                    composer3.P();
                } else {
                    final h5.a_2 clickCallback = this.action;
                    // Case 0 passes the action on without a check, but this kind skips the call
                    // when the action is null.
                    if (clickCallback != null) {
                        Z.a_2 composableLambda2 = ScreenLambdas.Lambda13;
                        O.S_2.d(clickCallback, null, false, null, null, null, composableLambda2, composer3, 805306368, 510);
                    }
                }
                return U4.p_2.a;
            case 2:
                R.q_2 composer4 = (R.q_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer4.B()) {
                    composer4.P();
                } else {
                    final long cancelColor = Palette.mutedText;
                    // In all three wrapping branches the remember step sits between V, which gets
                    // its own key per branch, and q(false).
                    composer4.V(1051613001);
                    h5.a_2 clickCallback2 = this.action;
                    boolean changed = composer4.f(clickCallback2);
                    Object remembered = composer4.K();
                    // A new DelegatingAction is made only when f returns true or K returns the
                    // R.m_2.a marker; otherwise the object already kept is reused. Its kind 15
                    // falls to the default branch of DelegatingAction, which calls the action
                    // without a null check.
                    if (changed || remembered == R.m_2.a) {
                        remembered = new DelegatingAction(15, clickCallback2);
                        composer4.f0(remembered);
                    }
                    h5.a_2 clickCallback3 = (h5.a_2) remembered;
                    composer4.q(false);
                    O.p1_2.b("\u041e\u0442\u043c\u0435\u043d\u0430", androidx.compose.foundation.layout.b_2.g(androidx.compose.foundation.a_2.e(d0.l_2.a, false, null, clickCallback3, 7), 8), cancelColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer4, 6, 0, 131064);
                }
                return U4.p_2.a;
            case 3:
                R.q_2 composer5 = (R.q_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer5.B()) {
                    composer5.P();
                } else {
                    // Unlike kind 2 and the default, this branch takes a literal color from
                    // k0.s_2.d instead of Palette.mutedText, and it passes 390 rather than 6 to
                    // O.p1_2.b.
                    final long unbindColor = k0.s_2.d(4291585638L);
                    composer5.V(1611033070);
                    h5.a_2 clickCallback4 = this.action;
                    boolean changed2 = composer5.f(clickCallback4);
                    Object remembered2 = composer5.K();
                    if (changed2 || remembered2 == R.m_2.a) {
                        remembered2 = new DelegatingAction(16, clickCallback4);
                        composer5.f0(remembered2);
                    }
                    h5.a_2 clickCallback5 = (h5.a_2) remembered2;
                    composer5.q(false);
                    O.p1_2.b("\u041e\u0442\u0432\u044f\u0437\u0430\u0442\u044c", androidx.compose.foundation.layout.b_2.g(androidx.compose.foundation.a_2.e(d0.l_2.a, false, null, clickCallback5, 7), 8), unbindColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer5, 390, 0, 131064);
                }
                return U4.p_2.a;
            default:
                R.q_2 composer6 = (R.q_2) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer6.B()) {
                    composer6.P();
                } else {
                    final long dismissColor = Palette.mutedText;
                    // This branch matches kind 2 except for its V key and its DelegatingAction
                    // kind, 17.
                    composer6.V(1611037646);
                    h5.a_2 clickCallback6 = this.action;
                    boolean changed3 = composer6.f(clickCallback6);
                    Object remembered3 = composer6.K();
                    if (changed3 || remembered3 == R.m_2.a) {
                        remembered3 = new DelegatingAction(17, clickCallback6);
                        composer6.f0(remembered3);
                    }
                    h5.a_2 clickCallback7 = (h5.a_2) remembered3;
                    composer6.q(false);
                    O.p1_2.b("\u041e\u0442\u043c\u0435\u043d\u0430", androidx.compose.foundation.layout.b_2.g(androidx.compose.foundation.a_2.e(d0.l_2.a, false, null, clickCallback7, 7), 8), dismissColor, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer6, 6, 0, 131064);
                }
                return U4.p_2.a;
        }
    }
}
