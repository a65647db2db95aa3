/*
 * Kotlin suspend lambda that shows its MainActivity a short toast about the lost connection and
 * then calls disconnect2. invoke builds a new instance for the given completion through create and
 * runs it at once with Unit. The body makes no suspending calls, so it finishes within that one
 * call.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.widget.Toast;

import com.soltanex.MainActivity;

public final class ConnectionLostToastCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public ConnectionLostToastCoroutine(MainActivity activity, Continuation completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ConnectionLostToastCoroutine(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ConnectionLostToastCoroutine) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);

        MainActivity ctx = this.activity;
        String str = "Бункер: соединение потеряно";
        // The toast is queued before disconnect2 runs, so the notice is already posted even if
        // disconnecting throws.
        Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();

        ctx.disconnect2();
        return Unit.INSTANCE;
    }
}
