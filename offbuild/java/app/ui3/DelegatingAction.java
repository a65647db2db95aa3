package app.ui3;

public final class DelegatingAction implements h5.a_2 {
    public final int kind;
    public final h5.a_2 action;

    public DelegatingAction(int i, h5.a_2 clickCallback) {
        this.kind = i;
        this.action = clickCallback;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 accepts a null action. Every other kind, such as the 15 to 17 used by
        // ActionButtonLambda, invokes it unchecked.
        switch (this.kind) {
            case 0:
                h5.a_2 clickCallback = this.action;
                if (clickCallback != null) {
                    clickCallback.invoke();
                }
                break;
            default:
                this.action.invoke();
                break;
        }
        return U4.p_2.a;
    }
}
