/*
 * Reads a MutableState and passes its value to a callback, with kind choosing how: 0 passes the
 * Boolean as is, any other kind passes the trimmed string and only when it is not blank.
 */
package app.ui3;

public final class ValueCallback implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.functions.Function1 callback;
    public final androidx.compose.runtime.MutableState state;

    public ValueCallback(kotlin.jvm.functions.Function1 callback, androidx.compose.runtime.MutableState state, int kind) {

        this.kind = kind;
        this.callback = callback;
        this.state = state;
    }

    @Override
    public final Object invoke() {

        switch (this.kind) {

            case 0: {

                // The state must hold a non-null Boolean; the unboxing on the next line throws
                // NullPointerException on null.
                Boolean value = (Boolean) this.state.getValue();

                boolean booleanValue = value.booleanValue();

                this.callback.invoke(value);

                return kotlin.Unit.INSTANCE;
            }

            default: {

                if (!kotlin.text.StringsKt.isBlank((String) this.state.getValue())) {

                    // Trims surrounding whitespace, e.g. "  abc " becomes "abc".
                    String value = kotlin.text.StringsKt.trim((String) this.state.getValue()).toString();

                    this.callback.invoke(value);
                }

                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
