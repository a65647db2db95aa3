package app.ui3;

public final class ConditionalIncrementAction implements h5.a_2 {
    public final boolean condition;
    public final h5.a_2 action;
    public final R.Y_2 counter;

    public ConditionalIncrementAction(boolean z, h5.a_2 clickCallback, R.Y_2 stateHolder) {
        this.condition = z;
        this.action = clickCallback;
        this.counter = stateHolder;
    }

    @Override
    public final Object invoke() {
        // condition is fixed at construction. When true, action runs; when false, counter only
        // gains one, so counter is never touched when action runs.
        if (this.condition) {
            this.action.invoke();
        } else {
            R.Y_2 stateHolder = this.counter;
            stateHolder.setValue(Integer.valueOf(((Number) stateHolder.getValue()).intValue() + 1));
        }
        return U4.p_2.a;
    }
}
