/*
 * Coroutine block that starts MainActivity's update check. invokeSuspend builds an UpdateCheckJob
 * from the activity and the force flag and starts it on a new thread. invoke runs it through a
 * fresh instance from create and returns Unit.
 */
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

    public UpdateCheckRunner(MainActivity owner, boolean force, Continuation continuation) {
        super(2, continuation);
        this.activity = owner;
        this.force = force;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new UpdateCheckRunner(this.activity, this.force, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        UpdateCheckRunner runner = (UpdateCheckRunner) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        runner.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            MainActivity mainActivity = this.activity;
            UpdateCheckJob job = new UpdateCheckJob(mainActivity, this.force);
            // The method reference runs job.invoke on the new thread, so exceptions thrown there
            // are not caught by this try.
            new Thread(job::invoke, "update-check").start();
        } catch (Exception e) {
            // Only failures while building the job or starting the thread land here; they are
            // logged by class name and the check is skipped.
            DebugLogger.INSTANCE.logWarn("checkForUpdates skipped: " + e.getClass().getSimpleName());
        }
        return Unit.INSTANCE;
    }
}
