package app.ui3;

/**
 * Calls the wrapped action when invoked. Kind 0 accepts a null action and then does nothing; every
 * other kind calls the action directly.
 */
public final class DelegatingAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.functions.Function0 action;

    public DelegatingAction(int kind, kotlin.jvm.functions.Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                kotlin.jvm.functions.Function0 clickCallback = this.action;
                if (clickCallback != null) {
                    clickCallback.invoke();
                }
                break;
            default:
                // A null action here throws NullPointerException, so kinds other than 0, such as
                // 15 to 17, need a non-null action.
                this.action.invoke();
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
