/*
 * Holds a dispatch id and its leader request id as an immutable value, compared and hashed by both
 * ids, with a short log form and a longer toString form.
 */
package app.vpn;

public final class DispatchTicket {

    /**
     * Both fields are final and set only in the constructor, so a ticket never changes after it is
     * built.
     */
    public final long dispatchId;

    public final long leaderRequestId;

    public DispatchTicket(long dispatchId, long leaderRequestId) {
        this.dispatchId = dispatchId;
        this.leaderRequestId = leaderRequestId;
    }

    /**
     * Short form for logs, e.g. "dispatch=7 leader=3". toString gives the longer
     * AutoDispatchTicket(...) form.
     */
    public final String describe() {
        StringBuilder builder = new StringBuilder("dispatch=");
        builder.append(this.dispatchId);
        builder.append(" leader=");
        builder.append(this.leaderRequestId);
        return builder.toString();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A null argument fails instanceof and returns false, and because the class is final, any
        // match is exactly a DispatchTicket.
        if (!(other instanceof DispatchTicket)) {
            return false;
        }
        if (this.dispatchId != ((DispatchTicket) other).dispatchId) {
            return false;
        }
        // Both ids must match, the same two values hashCode mixes, so equal tickets always hash
        // alike.
        if (this.leaderRequestId != ((DispatchTicket) other).leaderRequestId) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes both ids, consistent with equals. For example, dispatchId 2 and leaderRequestId 5
        // give 2*31+5 = 67.
        return (Long.hashCode(this.dispatchId) * 31) + Long.hashCode(this.leaderRequestId);
    }

    @Override
    public final String toString() {
        // For example, ids 7 and 3 give AutoDispatchTicket(dispatchId=7, leaderRequestId=3).
        StringBuilder builder = new StringBuilder("AutoDispatchTicket(dispatchId=");
        builder.append(this.dispatchId);
        builder.append(", leaderRequestId=");
        builder.append(this.leaderRequestId);
        builder.append(')');
        return builder.toString();
    }
}
