/*
 * Coroutine body that reports a device setup status code as a short toast. It never suspends and
 * always returns Unit.INSTANCE. create copies the code and activity into a fresh instance, and
 * invoke runs that instance at once.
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

public final class ShowDeviceSetupResult extends SuspendLambda implements Function2<Object, Object, Object> {

    public final MainActivity activity;

    public final Integer statusCode;

    public ShowDeviceSetupResult(Integer statusCode, MainActivity activity, Continuation completion) {
        super(2, completion);
        this.statusCode = statusCode;
        this.activity = activity;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The new instance keeps the same status code and activity.
        return new ShowDeviceSetupResult(this.statusCode, this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShowDeviceSetupResult) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        MainActivity activity = this.activity;
        ResultKt.throwOnFailure(result);
        Integer code = this.statusCode;
        // The null check comes first so intValue() is never called on null. For example, 200 shows
        // the success text, 404 shows "Ошибка: 404", and null shows "Ошибка: null".
        if ((code == null) || (code.intValue() != 200)) {
            Toast.makeText(activity, "Ошибка: " + code, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Устройство настроено!", Toast.LENGTH_SHORT).show();
        }
        return Unit.INSTANCE;
    }
}
