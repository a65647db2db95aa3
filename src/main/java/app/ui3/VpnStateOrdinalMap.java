package app.ui3;

import app.vpn.VpnState;

/** Maps enum ordinals to the case labels used by {@link VpnDisconnectAction}. */
public abstract class VpnStateOrdinalMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // table for VpnState; it is built but not kept
        int[] vpnStateMapping = new int[VpnState.values().length];
        try {
            vpnStateMapping[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            vpnStateMapping[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            vpnStateMapping[4] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            vpnStateMapping[2] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            vpnStateMapping[3] = 5;
        } catch (NoSuchFieldError e) {
        }
        // Indexed by ConnectionState ordinal: 2 maps to 1, 1 to 2, and 0 to 3. Only 3 has
        // its own branch in VpnDisconnectAction; the rest take its default.
        int[] stateMapping = new int[ConnectionState.values().length];
        // Each store has its own catch, so a missing constant leaves its slot at 0 without
        // stopping the others.
        try {
            stateMapping[2] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            stateMapping[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            stateMapping[0] = 3;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = stateMapping;
    }
}
