/*
 * Writes a MutableState and then passes the stored text to a callback, with the constructor's
 * argument order choosing the write: (callback, text, state) clears the state to null, (text,
 * callback, state) stores the text in it. The state is written before the callback runs, so the
 * callback already sees the new value.
 */
package app.ui3;

public final class SetAndNotify implements kotlin.jvm.functions.Function0 {
    public final kotlin.jvm.functions.Function1 callback;
    public final String text;
    public final androidx.compose.runtime.MutableState state;
    public final int kind;

    public SetAndNotify(kotlin.jvm.functions.Function1 callback, String text, androidx.compose.runtime.MutableState state) {
        this.kind = 0;
        this.callback = callback;
        this.text = text;
        this.state = state;
    }

    public SetAndNotify(String text, kotlin.jvm.functions.Function1 callback, androidx.compose.runtime.MutableState state) {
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
                return kotlin.Unit.INSTANCE;
            default:
                this.state.setValue(this.text);
                this.callback.invoke(this.text);
                return kotlin.Unit.INSTANCE;
        }
    }
}
