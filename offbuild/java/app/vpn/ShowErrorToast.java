package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

public final class ShowErrorToast extends a5.i_2 implements h5.e_2 {
    public final MainActivity activity;
    public final Exception error;

    public ShowErrorToast(MainActivity activity, Exception error, Y4.d_2 completion) {
        super(2, completion);
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 completion) {
        return new ShowErrorToast(this.activity, this.error, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShowErrorToast) this.create((r5.B_2) scope, (Y4.d_2) completion)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Z4.a_2 suspended = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(result);
        StringBuilder message = new StringBuilder("Ошибка: ");
        // error must be non-null, or this throws NullPointerException. A null message is appended
        // as the text "null".
        message.append(this.error.getMessage());
        Toast.makeText(this.activity, message.toString(), 0).show();
        return U4.p_2.a;
    }
}
