package app.vpn;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Starts the update check on its own thread ("update-check"), without waiting for it to run.
 */
public final class UpdateCheckRunner extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final boolean force;

    public UpdateCheckRunner(MainActivity owner, boolean z, Continuation continuation) {
        super(2, continuation);
        this.activity = owner;
        this.force = z;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new UpdateCheckRunner(this.activity, this.force, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke always returns Unit, whatever the body does.
        UpdateCheckRunner runner = (UpdateCheckRunner) create((CoroutineScope) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        runner.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            MainActivity mainActivity = this.activity;
            UpdateCheckJob job = new UpdateCheckJob(mainActivity, this.force);
            // Any exception while building or submitting the job is logged by class name and
            // swallowed, so the coroutine still completes normally.
            new Thread(job::invoke, "update-check").start();
        } catch (Exception e) {
            DebugLogger.INSTANCE.logWarn("checkForUpdates skipped: " + e.getClass().getSimpleName());
        }
        return Unit.INSTANCE;
    }
}
