package app.vpn;

import com.soltanex.MainActivity;

/**
 * Saved state for a suspended CascadeConnector.connectSubmarine call; invokeSuspend re-enters it
 * with null arguments and this object.
 */
public final class ProfileImportContinuation extends a5.c_2 {
    public String token;

    public String profileName;

    public String profileUrl;

    public MainActivity activity;

    public Object response;
    public Object result;
    public int coroutineState;

    public ProfileImportContinuation(Y4.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sign bit marks the continuation as being resumed
        this.coroutineState = (this.coroutineState | 0x80000000);
        return CascadeConnector.connectSubmarine(null, null, null, this);
    }
}
