/*
 * Handles a disconnect request by looking up state in VpnStateOrdinalMap. Mapped value 3 either
 * marks a pending confirmation or passes monitor to onConfirmed. Every other value clears the
 * connection timing in monitor and then calls onDisconnect.
 */
package app.ui3;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class VpnDisconnectAction implements Function0 {
    public final ConnectionState state;
    public final boolean requiresConfirm;
    public final Function1 onConfirmed;
    public final VpnStatusMonitor monitor;
    public final Function0 onDisconnect;
    public final MutableState pendingState;

    public VpnDisconnectAction(ConnectionState state, boolean requiresConfirm, Function1 onConfirmed, VpnStatusMonitor monitor, Function0 onDisconnect, MutableState pendingState) {
        this.state = state;
        this.requiresConfirm = requiresConfirm;
        this.onConfirmed = onConfirmed;
        this.monitor = monitor;
        this.onDisconnect = onDisconnect;
        this.pendingState = pendingState;
    }

    @Override
    public final Object invoke() {
        // The table is sized by ConnectionState.values().length, so every ordinal is in range.
        // Ordinals with no entry read 0 and take the default branch.
        int mapped = VpnStateOrdinalMap.$EnumSwitchMapping$0[this.state.ordinal()];
        switch (mapped) {
            case 3:
                // Without requiresConfirm only pendingState is set to true; with it, onConfirmed
                // receives monitor.
                if (!this.requiresConfirm) {
                    this.pendingState.setValue(Boolean.TRUE);
                } else {
                    this.onConfirmed.invoke(monitor);
                }
                break;
            default:
                // The three resets run before onDisconnect, so anything it reads from monitor
                // already sees 0 and false.
                monitor.getConnectAttemptMillis().setValue(0L);
                monitor.getConnectedFlag().setValue(Boolean.FALSE);
                monitor.setConnectStartMillis(0L);
                this.onDisconnect.invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
