package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

public final class ConnectionLostToastCoroutine extends a5.i_2 implements h5.e_2 {

    public final MainActivity activity;

    public ConnectionLostToastCoroutine(MainActivity activity, Y4.d_2 completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 completion) {
        return new ConnectionLostToastCoroutine(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ConnectionLostToastCoroutine) create((r5.B_2) scope, (Y4.d_2) completion)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Z4.a_2 suspended = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(result);

        MainActivity ctx = this.activity;
        String str = "Бункер: соединение потеряно";
        // Toast.makeText needs a thread with a Looper, so this body must run on such a thread, for
        // example the main thread.
        Toast.makeText(ctx, str, Toast.LENGTH_SHORT).show();

        // The toast is queued before disconnect2, so the notice appears before the connection
        // teardown starts.
        ctx.disconnect2();
        return U4.p_2.a;
    }
}
