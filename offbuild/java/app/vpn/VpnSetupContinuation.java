package app.vpn;

import com.soltanex.MainActivity;

/**
 * Saved state for a suspended CascadeConnector.connectAndVerify call; invokeSuspend re-enters that
 * method with null arguments and this object.
 */
public final class VpnSetupContinuation extends a5.c_2 {
    public MainActivity activity;

    public ServerInfo settings;

    public boolean forceRestart;

    public String profileName;
    public r5.B_2 scope;
    public Object result;
    public int coroutineState;

    public VpnSetupContinuation(Y4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks the continuation as being resumed
        this.coroutineState = (this.coroutineState | 0x80000000);
        return CascadeConnector.connectAndVerify(null, null, null, null, this);
    }
}
