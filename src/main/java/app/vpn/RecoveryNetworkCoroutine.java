/*
 * Coroutine body that clears the activity's fetching flag and then starts a cascade tagged
 * "recovery-network-back", passing false as the second argument.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class RecoveryNetworkCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public RecoveryNetworkCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Builds a new instance bound to the same activity for each start. The value argument is
        // not used.
        return new RecoveryNetworkCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        RecoveryNetworkCoroutine recoveryNetworkCoroutine = (RecoveryNetworkCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // Runs the body at once with Unit and returns Unit, ignoring invokeSuspend's own result.
        recoveryNetworkCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // fetching is cleared before startCascade is called. When the result is a failure, the
        // throw above leaves the flag untouched and no cascade starts.
        this.activity.fetching = false;
        this.activity.startCascade("recovery-network-back", false);
        return Unit.INSTANCE;
    }
}
