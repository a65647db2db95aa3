/*
 * Runs as a coroutine body: invoke builds a fresh instance through create and runs invokeSuspend
 * at once, which finishes without suspending and returns Unit.INSTANCE.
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

/**
 * Copies the Boolean in state into InboxRepository.refreshing once per launch. A null value throws
 * during unboxing.
 */
public final class SyncFlagCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Passed unchanged to every instance that create makes, so all launches read the same state
     * object.
     */
    public final MutableState state;

    public SyncFlagCoroutine(MutableState state, Continuation continuation) {
        super(2, continuation);
        this.state = state;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SyncFlagCoroutine(this.state, continuation);
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((SyncFlagCoroutine) create((CoroutineScope) p0, (Continuation) p1)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows a failure carried in the resume value before anything is written.
        ResultKt.throwOnFailure(obj);
        // Reads the value at the moment this runs, so later changes to state need another launch.
        InboxRepository.refreshing.setValue(Boolean.valueOf(((Boolean) this.state.getValue()).booleanValue()));
        return Unit.INSTANCE;
    }
}
