package app.ui3;

/**
 * Reports a placement name to onEvent: kind 0 sends "dialog" and any other kind sends "banner".
 */
public final class TrackPlacementAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.functions.Function1 onEvent;

    /**
     * The callback comes first and kind second, the reverse of the field order.
     */
    public TrackPlacementAction(kotlin.jvm.functions.Function1 onEvent, int kind) {
        this.kind = kind;
        this.onEvent = onEvent;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.onEvent.invoke("dialog");
                break;
            default:
                this.onEvent.invoke("banner");
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
