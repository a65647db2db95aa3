package app.ui3;

public final class VpnDisconnectAction implements h5.a_2 {
    public final ActivityActionRunnable state;
    public final boolean requiresConfirm;
    public final h5.c_2 onConfirmed;
    public final VpnStatusMonitor config;
    public final h5.a_2 onDisconnect;
    public final R.Y_2 pendingState;

    public VpnDisconnectAction(ActivityActionRunnable activityActionRunnable, boolean z, h5.c_2 function1, VpnStatusMonitor vpnStatusMonitor, h5.a_2 clickCallback, R.Y_2 stateHolder) {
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
                config.connectAttemptMillis.setValue(0L);
                config.connectedFlag.setValue(Boolean.FALSE);
                config.connectStartMillis = 0L;
                this.onDisconnect.invoke();
                break;
        }
        return U4.p_2.a;
    }
}
