/*
 * Immutable pair of a DecisionAction and the ProtocolKind it resolved to. Two decisions are equal
 * when both fields are the same references.
 */
package app.vpn;

public final class ProtocolDecision {
    public final DecisionAction action;
    public final ProtocolKind resolved;

    public ProtocolDecision(DecisionAction decisionAction, ProtocolKind protocolKind) {
        this.action = decisionAction;
        this.resolved = protocolKind;
    }

    @Override
    public final boolean equals(Object o) {
        return this == o || (o instanceof ProtocolDecision && this.action == ((ProtocolDecision) o).action && this.resolved == ((ProtocolDecision) o).resolved);
    }

    @Override
    public final int hashCode() {
        // Folds the two fields as action*31 + resolved. A null field throws NullPointerException
        // here, whereas equals accepts nulls.
        return (this.action.hashCode() * 31) + this.resolved.hashCode();
    }

    @Override
    public final String toString() {
        return "Decision(action=" + this.action + ", resolved=" + this.resolved + ")";
    }
}
