/*
 * Wraps one of two blocking operations as a Callable, so it can be submitted to an executor and
 * run off the caller's thread.
 */
package app.vpn;

import android.net.Network;

import com.soltanex.MyVpnService;

import java.util.concurrent.Callable;

/* kind 0 probes over a network through the service; any other kind runs a protected API request. */
public final class ProtectedCall implements Callable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * The arguments must match kind. For 0 they are a MyVpnService, a Network and a ProbeNode.
     * Otherwise they are a RouteSelector, a ProtectedApiRoute and an ApiRequest, or call throws
     * ClassCastException.
     */
    public ProtectedCall(Object p1, Object p2, Object p3, int kind) {
        this.kind = kind;
        this.first = p1;
        this.second = p2;
        this.third = p3;
    }
    @Override
    public final Object call() { switch (kind) { case 0:
        return MyVpnService.probeOverNetwork((MyVpnService) first, (Network) second, (ProbeNode) third);
    default:
        RouteSelector vm = (RouteSelector) first;
        ProtectedApiRoute route = (ProtectedApiRoute) second;
        ApiRequest request = (ApiRequest) third;
        ApiResponse response;

        try {
            response = vm.vpnDetector.execute(route, request);
        } catch (Exception ex) {
            DebugLogger.INSTANCE.logWarn("ProtectedApiClient " + request.method + " " + route.label
                    + " failed: " + ex.getClass().getSimpleName());
            response = null;
        }
        return response;
    }}

}
