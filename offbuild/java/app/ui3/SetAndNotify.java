package app.ui3;

/**
 * kind 0 clears state to null, and kind 1 stores text. Either way state is set before callback
 * receives text, so the callback sees the new state.
 */
public final class SetAndNotify implements h5.a_2 {
    public final h5.c_2 callback;
    public final String text;
    public final R.Y_2 state;
    public final int kind;

    public SetAndNotify(h5.c_2 callback, String text, R.Y_2 state) {
        this.kind = 0;
        this.callback = callback;
        this.text = text;
        this.state = state;
    }

    public SetAndNotify(String text, h5.c_2 callback, R.Y_2 state) {
        this.kind = 1;
        this.text = text;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.state.setValue(null);
                this.callback.invoke(this.text);
                return U4.p_2.a;
            default:
                this.state.setValue(this.text);
                this.callback.invoke(this.text);
                return U4.p_2.a;
        }
    }
}
