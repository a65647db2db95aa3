/*
 * Holds a scope, Context, DeviceInfo and R.Y_2 state and, on each no-argument call, builds a fresh
 * work object from them and hands it with the scope to r5.D_2.u. Kind 0 uses IncrementAfterWork
 * and any other kind IncrementAfterRefresh; both receive the same three captured values and null
 * as their last argument.
 */
package app.ui3;

import android.content.Context;

public final class LaunchCoroutine implements h5.a_2 {
    public final int kind;
    public final w5.d_2 scope;
    public final Context context;
    public final DeviceInfo controller;
    public final R.Y_2 state;

    public LaunchCoroutine(
            w5.d_2 scope,
            Context context,
            DeviceInfo hcController,
            R.Y_2 loading,
            int kind) {

        this.kind = kind;
        this.scope = scope;
        this.context = context;
        this.controller = hcController;
        this.state = loading;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {

                // A new IncrementAfterWork is made per call, so two calls produce two separate
                // objects that share only the captured context, controller and state.
                r5.D_2.u(
                        this.scope,
                        null,
                        new IncrementAfterWork(
                                this.context,
                                this.controller,
                                this.state,
                                null
                        ),
                        3
                );

                return U4.p_2.a;
            }

            default: {

                r5.D_2.u(
                        this.scope,
                        null,
                        new IncrementAfterRefresh(
                                this.context,
                                this.controller,
                                this.state,
                                null
                        ),
                        3
                );

                return U4.p_2.a;
            }
        }
    }
}
