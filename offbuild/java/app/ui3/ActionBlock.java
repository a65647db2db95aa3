/*
 * Packs the arguments for one of two row composables and forwards them when invoked with two
 * arguments: the first is cast to R.q_2 and passed along, the second is cast to Integer. Which
 * constructor ran fixes kind, and kind decides both the call made and how payload and callback are
 * cast back.
 */
package app.ui3;

import app.vpn.ui.VpnScreens;

public final class ActionBlock implements h5.e_2 {
    public final boolean enabled;
    public final Object payload;
    public final String name;
    public final U4.c_2 callback;
    public final int kind;

    /**
     * Sets kind to 1, so invoke treats payload as a String and callback as h5.c_2 for ToggleRow.
     */
    public ActionBlock(String str, String payload, boolean z, h5.c_2 callback, int flags) {

        this.kind = 1;

        this.name = str;

        this.payload = payload;

        this.enabled = z;

        this.callback = callback;
    }

    /**
     * Sets kind to 0; both callbacks are stored, the first in payload, and both are cast back to
     * h5.a_2 for showStatusText.
     */
    public ActionBlock(String str, boolean z, h5.a_2 clickCallback, h5.a_2 clickCallback2, int flags) {

        this.kind = 0;

        this.name = str;
        this.enabled = z;

        this.payload = clickCallback;
        this.callback = clickCallback2;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {

        R.q_2 composer =
                (R.q_2) p0;

        int intValue =
                ((Integer) p1).intValue();

        switch (this.kind) {

            case 0: {

                h5.a_2 payload = (h5.a_2) this.payload;

                h5.a_2 callback = (h5.a_2) this.callback;

                VpnScreens.showStatusText(
                        this.name,
                        this.enabled,
                        payload,
                        callback,
                        composer,
                        R.e_2.T(385));

                return U4.p_2.a;
            }

            default: {

                VpnScreensKt.ToggleRow(
                        this.name,
                        (String) this.payload,
                        this.enabled,
                        (h5.c_2) this.callback,
                        composer,
                        R.e_2.T(3127));

                return U4.p_2.a;
            }
        }
    }
}
