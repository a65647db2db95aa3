package app.ui3;

public final class TrackPlacementAction implements h5.a_2 {
    public final int kind;
    public final h5.c_2 onEvent;

    /**
     * The callback comes before the kind in the argument list.
     */
    public TrackPlacementAction(h5.c_2 function1, int i) {
        this.kind = i;
        this.onEvent = function1;
    }

    @Override
    public final Object invoke() {
        h5.c_2 function1 = this.onEvent;
        // Kind 0 reports "dialog"; every other kind, including negatives, reports "banner".
        switch (this.kind) {
            case 0:
                function1.invoke("dialog");
                break;
            default:
                function1.invoke("banner");
                break;
        }
        return U4.p_2.a;
    }
}
