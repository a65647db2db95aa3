package app.vpn;

import com.soltanex.MainActivity;

public final class ActivityStatusCoroutine extends a5.i_2 implements h5.e_2 {

    public final MainActivity activity;

    public ActivityStatusCoroutine(MainActivity activity, Y4.d_2 completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 completion) {
        return new ActivityStatusCoroutine(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ActivityStatusCoroutine) create((r5.B_2) scope, (Y4.d_2) completion)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Z4.a_2 suspended = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(result);
        // This returns whatever MainActivity.refreshStatus returns, not a fixed U4.p_2.a, so the
        // caller receives that value.
        return MainActivity.refreshStatus(this.activity);
    }
}
