package app.vpn;

import com.soltanex.MainActivity;

public final class ActivityResumeCoroutine extends a5.i_2 implements h5.e_2 {

    public final MainActivity activity;

    public ActivityResumeCoroutine(MainActivity activity, Y4.d_2 completion) {
        super(2, completion);
        this.activity = activity;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 completion) {
        // Each create call yields a fresh instance bound to the same activity. invoke runs that
        // copy, never this one.
        return new ActivityResumeCoroutine(this.activity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ActivityResumeCoroutine) create((r5.B_2) scope, (Y4.d_2) completion)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Z4.a_2 suspended = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(result);

        // Apart from passing result to u0.c_2.i0, the body does nothing and returns U4.p_2.a.
        return U4.p_2.a;
    }
}
