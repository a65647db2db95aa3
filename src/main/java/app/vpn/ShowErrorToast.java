/*
 * Coroutine body that shows a short toast with "Ошибка: " followed by the exception's message. It
 * never suspends and always returns Unit.INSTANCE. create rebuilds it with the same activity and
 * exception, and invoke runs that instance at once.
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

public final class ShowErrorToast extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Exception error;

    public ShowErrorToast(MainActivity activity, Exception error, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ShowErrorToast(this.activity, this.error, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShowErrorToast) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        StringBuilder message = new StringBuilder("Ошибка: ");
        // error must be non-null; if its message is null, StringBuilder appends the text "null".
        message.append(this.error.getMessage());
        Toast.makeText(this.activity, message.toString(), Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }
}
