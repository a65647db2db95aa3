package app.ui3;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class VpnDisconnectAction implements Function0 {
    public final ActivityActionRunnable state;
    public final boolean requiresConfirm;
    public final Function1 onConfirmed;
    public final VpnStatusMonitor config;
    public final Function0 onDisconnect;
    public final MutableState pendingState;

    public VpnDisconnectAction(ActivityActionRunnable activityActionRunnable, boolean z, Function1 function1, VpnStatusMonitor vpnStatusMonitor, Function0 clickCallback, MutableState stateHolder) {
        this.state = activityActionRunnable;
        this.requiresConfirm = z;
        this.onConfirmed = function1;
        this.config = vpnStatusMonitor;
        this.onDisconnect = clickCallback;
        this.pendingState = stateHolder;
    }

    @Override
    public final Object invoke() {
        // Through VpnStateOrdinalMap, only ordinal 0 maps to 3. Every other state, including slots
        // left at 0, takes the default branch.
        int mapped = VpnStateOrdinalMap.$EnumSwitchMapping$0[this.state.ordinal()];
        VpnStatusMonitor config = this.config;
        switch (mapped) {
            case 3:
                // Without requiresConfirm only pendingState is set to true; with it, onConfirmed
                // receives config.
                if (!this.requiresConfirm) {
                    this.pendingState.setValue(Boolean.TRUE);
                } else {
                    this.onConfirmed.invoke(config);
                }
                break;
            default:
                // Connection fields are cleared before onDisconnect runs, so the callback sees the
                // reset values.
                config.getConnectAttemptMillis().setValue(0L);
                config.getConnectedFlag().setValue(Boolean.FALSE);
                config.setConnectStartMillis(0L);
                this.onDisconnect.invoke();
                break;
        }
        return Unit.INSTANCE;
    }
}
