/*
 * Starts one child job per server that has a host, each running a StateMapUpdater that writes into
 * the shared MutableState. create stores the scope it receives and invokeSuspend reads it back, so
 * the coroutine has to be started through invoke or create rather than by calling invokeSuspend on
 * a bare instance. invokeSuspend returns as soon as all jobs are launched and does not wait for
 * them.
 */
package app.ui3;

import androidx.compose.runtime.MutableState;

import java.util.ArrayList;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class PingServersCoroutine extends SuspendLambda
        implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    public final List items;
    public final MutableState state;

    /**
     * Set only by create; holds the CoroutineScope that the child jobs are launched in.
     */
    public Object scope;

    public PingServersCoroutine(
            List items,
            MutableState state,
            Continuation continuation) {

        super(2, continuation);
        this.items = items;
        this.state = state;
    }

    @Override
    public final Continuation create(
            Object obj,
            Continuation continuation) {

        PingServersCoroutine coroutine =
                new PingServersCoroutine(this.items, this.state,
                        continuation);

        coroutine.scope = obj;

        return coroutine;
    }

    @Override
    public final Object invoke(CoroutineScope p0, Continuation<? super Unit> p1) {

        return ((PingServersCoroutine) create(p0, p1))
                .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        ResultKt.throwOnFailure(result);

        CoroutineScope scope =
                (CoroutineScope) this.scope;

        ArrayList list = new ArrayList();

        // Every element must be a ServerItem or the cast throws; for hosts "h1", "" and "h2" the
        // list keeps the first and third, so two jobs start.
        for (Object item : this.items) {

            if (((ServerItem) item).getHost().length() > 0) {

                list.add(item);
            }
        }

        for (ServerItem item : (Iterable<ServerItem>) list) {

            BuildersKt.launch(
                    scope,
                    EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT,
                    (Function2<CoroutineScope, Continuation<? super Unit>, Object>) (s, c) -> new StateMapUpdater(item, this.state).invoke(c)
            );
        }

        return Unit.INSTANCE;
    }
}
