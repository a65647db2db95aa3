// Stand-in for vpnr.ProtectSocket, the callback interface of the app's gomobile-bound Go core
// ("vpnr" native library). Written from its one implementer, com.soltanex.MyVpnService.
package vpnr;

public interface ProtectSocket {
    boolean protect(long fd);
}
