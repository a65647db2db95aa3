package app.ui3;

/**
 * Runs action when condition is true; otherwise adds one to the Integer held in counter, so 2
 * becomes 3.
 */
public final class ConditionalIncrementAction implements kotlin.jvm.functions.Function0 {
    public final boolean condition;
    public final kotlin.jvm.functions.Function0 action;
    public final androidx.compose.runtime.MutableState counter;

    public ConditionalIncrementAction(boolean condition, kotlin.jvm.functions.Function0 action, androidx.compose.runtime.MutableState counter) {
        this.condition = condition;
        this.action = action;
        this.counter = counter;
    }

    @Override
    public final Object invoke() {
        if (this.condition) {
            this.action.invoke();
        } else {
            // counter must hold a Number. At Integer.MAX_VALUE the int addition wraps around to
            // Integer.MIN_VALUE.
            this.counter.setValue(Integer.valueOf(((Number) this.counter.getValue()).intValue() + 1));
        }
        return kotlin.Unit.INSTANCE;
    }
}
