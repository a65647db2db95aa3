package app.ui3;

import java.util.List;

/**
 * kind 0 forwards the Boolean state. Any other kind forwards a string built from state, or
 * nothing.
 */
public final class ValueCallback implements h5.a_2 {
    public final int kind;
    public final h5.c_2 callback;
    public final R.Y_2 state;

    public ValueCallback(h5.c_2 callback, R.Y_2 state, int kind) {

        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final Object invoke() {

        switch (this.kind) {

            case 0: {

                L0.H_2 textStyle = AlertScreens.textStyle;

                // A null state value throws at unboxing on the next line, before the callback
                // runs.
                Boolean value = (Boolean) this.state.getValue();

                boolean booleanValue = value.booleanValue();

                this.callback.invoke(value);

                return U4.p_2.a;
            }

            default: {

                List unused =
                        VpnScreensKt.transports;

                // When this check holds, the callback is not called. state is never modified here.
                if (!p5.h_2.Y0((String) this.state.getValue())) {

                    h5.c_2 callback = this.callback;

                    String value = p5.h_2.t1((String) this.state.getValue()).toString();

                    callback.invoke(value);
                }

                return U4.p_2.a;
            }
        }
    }
}
