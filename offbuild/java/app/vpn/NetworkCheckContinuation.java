/*
 * Continuation object for MainActivity.awaitCorrelatedCommit. invokeSuspend stores the resumed
 * value in result and sets the sign bit of state, which marks a Kotlin resumption. It then calls
 * awaitCorrelatedCommit again, with zero for both long arguments and this continuation.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class NetworkCheckContinuation extends ContinuationImpl {
    public MainActivity activity;
    public long elapsed;
    public long lastSample;
    public long startTime;
    public Object result;
    public int state;
    public final MainActivity owner;

    public NetworkCheckContinuation(MainActivity owner, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        MainActivity mainActivity = this.owner;
        boolean activityAlive = MainActivity.activityAlive;
        return mainActivity.awaitCorrelatedCommit(0L, 0L, this);
    }
}
