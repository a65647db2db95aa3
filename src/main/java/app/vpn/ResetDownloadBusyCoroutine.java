/*
 * Coroutine wrapper around one synchronous step on MainActivity. create binds a fresh copy to a
 * continuation, invoke drives invokeSuspend with Unit, and the body resets the activity's download
 * state and logs it.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;


/**
 * Coroutine that clears updateDownloading and logs the download state as busy=0.
 */
public final class ResetDownloadBusyCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ResetDownloadBusyCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each start gets its own instance that shares the same activity reference. The value
        // argument is ignored.
        return new ResetDownloadBusyCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        ResetDownloadBusyCoroutine resetDownloadBusyCoroutine = (ResetDownloadBusyCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // Runs the body immediately. invokeSuspend's return value is dropped and Unit is returned.
        resetDownloadBusyCoroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumed result rethrows, leaving updateDownloading unchanged.
        ResultKt.throwOnFailure(result);
        this.activity.updateDownloading = false;
        // The log line is written only after the field has already been set to false.
        AppLog.info("UPDATE_DOWNLOAD_STATE busy=0");
        return Unit.INSTANCE;
    }
}
