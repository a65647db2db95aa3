package app.ui3;

/**
 * Copies the Boolean in state into InboxRepository.refreshing once per launch. A null value throws
 * during unboxing.
 */
public final class SyncFlagCoroutine extends a5.i_2 implements h5.e_2 {
    public final R.Y_2 state;

    public SyncFlagCoroutine(R.Y_2 state, Y4.d_2 continuation) {
        super(2, continuation);
        this.state = state;
    }

    @Override
    public final Y4.d_2 create(Object obj, Y4.d_2 continuation) {
        return new SyncFlagCoroutine(this.state, continuation);
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        return ((SyncFlagCoroutine) create((r5.B_2) p0, (Y4.d_2) p1)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Z4.a_2 coroutineSingletons = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(obj);
        w5.d_2 scope = InboxRepository.scope;
        InboxRepository.refreshing.setValue(Boolean.valueOf(((Boolean) this.state.getValue()).booleanValue()));
        return U4.p_2.a;
    }
}
