package app.ui3;

public final class TrackPlacementAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final kotlin.jvm.functions.Function1 onEvent;

    /**
     * The callback comes before the kind in the argument list.
     */
    public TrackPlacementAction(kotlin.jvm.functions.Function1 function1, int i) {
        this.kind = i;
        this.onEvent = function1;
    }

    @Override
    public final Object invoke() {
        kotlin.jvm.functions.Function1 function1 = this.onEvent;
        // Kind 0 reports "dialog"; every other kind, including negatives, reports "banner".
        switch (this.kind) {
            case 0:
                function1.invoke("dialog");
                break;
            default:
                function1.invoke("banner");
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
