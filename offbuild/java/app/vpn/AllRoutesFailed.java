/*
 * A stateless LinkClient failure value: any two instances are equal, hashCode returns one fixed
 * constant, and toString returns a fixed Failed text.
 */
package app.vpn;

public final class AllRoutesFailed extends LinkClient {
    public AllRoutesFailed() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AllRoutesFailed)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return 1008693428;
    }

    @Override
    public String toString() {
        return "Failed(reason=all_routes_failed)";
    }
}
