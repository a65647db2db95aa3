/*
 * Coroutine body that touches the captured MainActivity only through getClass. That call throws
 * NullPointerException when the activity is null; otherwise the body completes with Unit.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ActivityNullCheckCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ActivityNullCheckCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ActivityNullCheckCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs the body immediately with Unit and returns Unit, discarding whatever invokeSuspend
        // returns.
        ActivityNullCheckCoroutine activityNullCheckCoroutine = (ActivityNullCheckCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        activityNullCheckCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumed result is rethrown here, before the activity is read.
        ResultKt.throwOnFailure(result);
        MainActivity activity2 = this.activity;
        activity2.getClass();
        return Unit.INSTANCE;
    }
}
