package app.ui3;

public final class ConditionalIncrementAction implements kotlin.jvm.functions.Function0 {
    public final boolean condition;
    public final kotlin.jvm.functions.Function0 action;
    public final androidx.compose.runtime.MutableState counter;

    public ConditionalIncrementAction(boolean z, kotlin.jvm.functions.Function0 clickCallback, androidx.compose.runtime.MutableState stateHolder) {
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
            androidx.compose.runtime.MutableState stateHolder = this.counter;
            stateHolder.setValue(Integer.valueOf(((Number) stateHolder.getValue()).intValue() + 1));
        }
        return kotlin.Unit.INSTANCE;
    }
}
