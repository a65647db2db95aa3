/*
 * Saves a suspended call to CascadeConnector.connectSubmarine, keeping its token, profile name,
 * URL, activity and response in fields across the suspension. When resumed, it stores the result,
 * flags itself and calls back into that method.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProfileImportContinuation extends ContinuationImpl {
    public String token;

    public String profileName;

    public String profileUrl;

    public MainActivity activity;

    public Object response;
    public Object result;
    public int coroutineState;

    public ProfileImportContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks the continuation as being resumed
        this.coroutineState = (this.coroutineState | 0x80000000);
        // Re-enters connectSubmarine with null arguments and this continuation, which carries the
        // stored result and flagged state.
        return CascadeConnector.connectSubmarine(null, null, null, this);
    }
}
