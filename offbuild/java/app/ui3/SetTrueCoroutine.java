/*
 * Sets a MutableState flag to true as a Kotlin suspend lambda with no suspension point, so it
 * finishes within its first invokeSuspend call.
 */
package app.ui3;

import androidx.compose.runtime.MutableState;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SetTrueCoroutine extends SuspendLambda
        implements Function2<Object, Object, Object> {

    public final MutableState flag;

    public SetTrueCoroutine(MutableState flag, Continuation continuation) {
        super(2, continuation);
        this.flag =  flag;
    }

    /**
     * Builds a new instance bound to the same flag; the first argument is ignored, so every copy
     * writes to the same MutableState.
     */
    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SetTrueCoroutine(this.flag, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {

        return ((SetTrueCoroutine) create(
                (CoroutineScope) scope,
                (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        CoroutineSingletons suspension =
                CoroutineSingletons.COROUTINE_SUSPENDED;

        // A failed result is rethrown here, before the write, so the flag keeps its old value when
        // the resumption carries an exception.
        ResultKt.throwOnFailure(result);

        this.flag.setValue(Boolean.TRUE);

        return Unit.INSTANCE;
    }
}
