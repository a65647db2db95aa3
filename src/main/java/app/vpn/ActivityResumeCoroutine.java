/*
 * Kotlin suspend lambda bound to a MainActivity whose body only checks the incoming result and
 * then finishes. create builds a fresh instance on the same activity for each new completion, and
 * invoke goes through create and then runs invokeSuspend with Unit as the starting result.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import com.soltanex.MainActivity;

public final class ActivityResumeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public ActivityResumeCoroutine(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ActivityResumeCoroutine(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ActivityResumeCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // throwOnFailure rethrows the exception wrapped in result when the lambda is resumed with
        // a failure.
        ResultKt.throwOnFailure(result);

        // Apart from checking result, the body does nothing and returns Unit.INSTANCE.
        return Unit.INSTANCE;
    }
}
