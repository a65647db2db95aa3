/*
 * Mutable record tied to an AutoStartRequest owner. It starts in LegState.PENDING with no result,
 * and its status, label and result can be reassigned afterwards.
 */
package app.vpn;

public final class PendingRequest {
    public final AutoStartRequest owner;
    public LegState status;
    public String label;
    public AttemptRecord result;

    public PendingRequest(AutoStartRequest autoStartRequest, String str) {
        LegState legState = LegState.PENDING;
        this.owner = autoStartRequest;
        this.status = legState;
        this.label = str;
        this.result = null;
    }
}
