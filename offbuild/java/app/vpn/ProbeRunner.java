/*
 * Runs MainActivity.runProbe as a two-argument coroutine body: create binds a new instance to a
 * continuation, and invokeSuspend checks the resumed result before making one probe call and
 * returning its value.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * A coroutine body that runs MainActivity.runProbe on the owning activity.
 */
public final class ProbeRunner extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ProbeRunner(MainActivity owner, Continuation continuation) {
        // Arity 2 matches the Function2 signature that invoke implements.
        super(2, continuation);
        this.activity = owner;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The first argument is ignored; only the activity is carried into the new instance.
        return new ProbeRunner(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Unlike the Unit-returning handlers, invoke passes the body's result back to the caller.
        return ((ProbeRunner) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed Result is rethrown here, so runProbe is not reached in that case.
        ResultKt.throwOnFailure(obj);
        return MainActivity.runProbe(this.activity);
    }
}
