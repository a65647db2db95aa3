/*
 * Pairs a candidates list with an excluded list; the fields are typed Object, so the accessors
 * cast them back to List.
 */
package app.vpn;

import java.util.List;

public final class Offer {
    public final Object candidates;
    public final Object excluded;

    public Offer(List<?> candidates, List<?> excluded) {
        this.candidates = candidates;
        this.excluded = excluded;
    }

    public List<?> candidates()
    {
        return (List<?>)candidates;
    }

    public List<?> excluded()
    {
        return (List<?>)excluded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Offer)) return false;
        Offer n = (Offer) o;
        // Comparison defers to the lists' own equals, which under the List contract is element by
        // element and order-sensitive; a null list throws NullPointerException here and in
        // hashCode.
        if (!this.candidates.equals(n.candidates)) return false;
        if (!this.excluded.equals(n.excluded)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = candidates.hashCode();
        result = 31 * result + excluded.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Offer(candidates=" + candidates + ", excluded=" + excluded + ")";
    }
}
