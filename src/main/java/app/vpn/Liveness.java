/*
 * Records one liveness check as five fields and reduces them to a verdict label; probeAttempts and
 * rxDeltaBytes are carried for reporting but never affect the verdict.
 */
package app.vpn;

public final class Liveness {
    public final boolean structural;
    public final boolean probeOk;
    public final int probeAttempts;
    public final long rxDeltaBytes;
    public final boolean coalesced;

    public Liveness(
        boolean structural,
        boolean probeOk,
        int probeAttempts,
        long rxDeltaBytes,
        boolean coalesced) {
        this.structural = structural;
        this.probeOk = probeOk;
        this.probeAttempts = probeAttempts;
        this.rxDeltaBytes = rxDeltaBytes;
        this.coalesced = coalesced;
    }

    /** Verdict label derived from the liveness flags. */
    public String verdict() {
        // Precedence runs structural, then coalesced, then probeOk: when structural is false the
        // other flags are ignored, and coalesced hides the probe result. Example: structural=true,
        // coalesced=true, probeOk=false gives "coalesced", and structural=false, probeOk=true
        // gives "no_dataplane".
        if (!structural) return "no_dataplane";
        if (coalesced) return "coalesced";
        return probeOk ? "ok" : "fail";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Liveness)) return false;
        Liveness n = (Liveness) o;
        // Equality covers all five fields, including the two that verdict ignores, so two checks
        // with the same verdict can still be unequal.
        if (this.structural != n.structural) return false;
        if (this.probeOk != n.probeOk) return false;
        if (this.probeAttempts != n.probeAttempts) return false;
        if (this.rxDeltaBytes != n.rxDeltaBytes) return false;
        if (this.coalesced != n.coalesced) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(structural);
        result = 31 * result + Boolean.hashCode(probeOk);
        result = 31 * result + Integer.hashCode(probeAttempts);
        result = 31 * result + Long.hashCode(rxDeltaBytes);
        result = 31 * result + Boolean.hashCode(coalesced);
        return result;
    }

    @Override
    public String toString() {
        return "Liveness(structural=" + structural + ", probeOk=" + probeOk + ", probeAttempts=" + probeAttempts + ", rxDeltaBytes=" + rxDeltaBytes + ", coalesced=" + coalesced + ")";
    }
}
