/*
 * Carries the state of a suspended MainActivity.connectWithServer call. invokeSuspend stores the
 * resumed value in result, sets the sign bit of state (the flag Kotlin's continuation scheme uses
 * to mark a resumption), and re-enters connectWithServer with this object.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectWithServerContinuation extends ContinuationImpl {
    public MainActivity activity;
    public SubmarineServer profile;
    public String name;
    public Object result;
    public int state;
    public final MainActivity owner;

    public ConnectWithServerContinuation(MainActivity owner, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return MainActivity.connectWithServer(this.owner, null, this);
    }
}
