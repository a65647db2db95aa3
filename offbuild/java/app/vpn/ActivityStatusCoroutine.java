/*
 * Runs MainActivity.refreshStatus for a stored activity as a two-argument Kotlin suspend lambda
 * that coroutine builders can launch in a scope. invoke calls create to build a fresh instance
 * holding the same activity, then runs invokeSuspend on it.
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

public final class ActivityStatusCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public ActivityStatusCoroutine(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ActivityStatusCoroutine(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The scope argument is only cast, never kept. Each invoke works on a new instance tied to
        // the given completion.
        return ((ActivityStatusCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the incoming result holds a failure, it is rethrown here, and refreshStatus is never
        // called.
        ResultKt.throwOnFailure(result);
        // This returns whatever MainActivity.refreshStatus returns, not a fixed Unit.INSTANCE, so
        // the caller receives that value.
        return MainActivity.refreshStatus(this.activity);
    }
}
