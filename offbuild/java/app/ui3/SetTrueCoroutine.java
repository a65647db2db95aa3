package app.ui3;

/**
 * Sets flag to true once per launch. There is no suspension point, so the work finishes within the
 * first invokeSuspend call.
 */
public final class SetTrueCoroutine extends a5.i_2
        implements h5.e_2 {

    public final R.Y_2 flag;

    public SetTrueCoroutine(R.Y_2 flag, Y4.d_2 continuation) {
        super(2, continuation);
        this.flag =  flag;
    }

    @Override
    public final Y4.d_2 create(Object obj, Y4.d_2 continuation) {
        // Each launch gets a fresh instance that shares the same flag object.
        return new SetTrueCoroutine(this.flag, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {

        return ((SetTrueCoroutine) create(
                (r5.B_2) scope,
                (Y4.d_2) continuation)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {

        Z4.a_2 suspension =
                Z4.a_2.COROUTINE_SUSPENDED;

        u0.c_2.i0(result);

        L0.H_2 textStyle = AlertScreens.textStyle;

        this.flag.setValue(Boolean.TRUE);

        return U4.p_2.a;
    }
}
