/*
 * Saves a suspended call to CascadeConnector.connectAndVerify, keeping the activity, server
 * settings, restart flag, profile name and scope in fields across the suspension. When resumed, it
 * records the result, flags itself and calls back into that method.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CoroutineScope;

public final class VpnSetupContinuation extends ContinuationImpl {
    public MainActivity activity;

    public ServerInfo settings;

    public boolean forceRestart;

    public String profileName;
    public CoroutineScope scope;
    public Object result;
    public int coroutineState;

    public VpnSetupContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks the continuation as being resumed
        this.coroutineState = (this.coroutineState | 0x80000000);
        // Re-enters connectAndVerify with null arguments and this continuation, which carries the
        // stored result and flagged state.
        return CascadeConnector.connectAndVerify(null, null, null, null, this);
    }
}
