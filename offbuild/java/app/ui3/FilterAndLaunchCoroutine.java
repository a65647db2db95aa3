package app.ui3;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches a separate StateMapUpdater for each server with a non-empty host, in the scope this
 * coroutine runs in. It does not wait for them.
 */
public final class FilterAndLaunchCoroutine extends a5.i_2
        implements h5.e_2 {

    public final List items;
    public final R.Y_2 state;

    public Object scope;

    public FilterAndLaunchCoroutine(
            List items,
            R.Y_2 state,
            Y4.d_2 continuation) {

        super(2, continuation);
        this.items = items;
        this.state = state;
    }

    @Override
    public final Y4.d_2 create(
            Object obj,
            Y4.d_2 continuation) {

        FilterAndLaunchCoroutine coroutine =
                new FilterAndLaunchCoroutine(this.items, this.state,
                        continuation);

        // The scope is kept here because invokeSuspend uses it to launch the children.
        coroutine.scope = obj;

        return coroutine;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {

        return ((FilterAndLaunchCoroutine) create((r5.B_2) p0, (Y4.d_2) p1))
                .invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        Z4.a_2 suspended =
                Z4.a_2.COROUTINE_SUSPENDED;

        u0.c_2.i0(result);

        r5.B_2 scope =
                (r5.B_2) this.scope;

        ArrayList list = new ArrayList();

        for (Object item : this.items) {

            // Entries with an empty host are skipped. A non-ServerItem element or a null host
            // throws.
            if (((ServerItem) item).host.length() > 0) {

                list.add(item);
            }
        }

        for (ServerItem item : (Iterable<ServerItem>) list) {

            r5.D_2.u(
                    scope,
                    null,
                    new StateMapUpdater(item, this.state, null),
                    3
            );
        }

        return U4.p_2.a;
    }
}
