package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

/**
 * Coroutine body that shows a long toast saying the update check failed. It never suspends and
 * always returns U4.p_2.a.
 */
public final class ShowUpdateFailedToast extends a5.i_2 implements h5.e_2 {

    public final MainActivity activity;

    public ShowUpdateFailedToast(MainActivity activity, Y4.d_2 completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 completion) {
        return new ShowUpdateFailedToast(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ShowUpdateFailedToast) this.create((r5.B_2) scope, (Y4.d_2) completion)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Z4.a_2 suspended = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(result);
        // Duration 1 is Toast.LENGTH_LONG, so this message stays longer than the short toasts
        // elsewhere.
        Toast.makeText(this.activity, "Не удалось проверить обновление — попробуйте позже", 1).show();
        return U4.p_2.a;
    }
}
