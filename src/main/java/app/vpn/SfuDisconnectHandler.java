/*
 * Coroutine block that shows a short toast on MainActivity and then calls its disconnect2. invoke
 * builds a fresh instance through create and runs invokeSuspend immediately, returning Unit.
 */
package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class SfuDisconnectHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public SfuDisconnectHandler(MainActivity owner, Continuation continuation) {
        super(2, continuation);
        this.activity = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SfuDisconnectHandler(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        SfuDisconnectHandler handler = (SfuDisconnectHandler) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        handler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resumption is rethrown here, before the toast or the disconnect happens.
        ResultKt.throwOnFailure(result);
        MainActivity mainActivity = this.activity;
        // The toast is queued before disconnect2 runs.
        Toast.makeText(mainActivity, "SFU: соединение потеряно", Toast.LENGTH_SHORT).show();
        // Toast.show must be called from a thread with a Looper, such as the main thread.
        mainActivity.disconnect2();
        return Unit.INSTANCE;
    }
}
