package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.widget.Toast;

import com.soltanex.MainActivity;

/**
 * Coroutine body that shows a long toast saying the update check failed. It never suspends and
 * always returns Unit.INSTANCE.
 */
public final class ShowUpdateFailedToast extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public ShowUpdateFailedToast(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ShowUpdateFailedToast(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShowUpdateFailedToast) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // LENGTH_LONG, so this message stays longer than the short toasts elsewhere.
        Toast.makeText(this.activity, "Не удалось проверить обновление — попробуйте позже", Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
