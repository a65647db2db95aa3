/*
 * Continuation object for MainActivity.awaitServiceCommit. invokeSuspend stores the resumed value
 * in result, sets the sign bit of state as a Kotlin resumption marker, and calls
 * awaitServiceCommit again with zero and this continuation.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StatusCheckContinuation extends ContinuationImpl {
    public MainActivity activity;
    public TimedFlag settings;
    public long timestamp;
    public Object result;
    public int state;
    public final MainActivity owner;

    public StatusCheckContinuation(MainActivity owner, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        MainActivity mainActivity = this.owner;
        boolean activityAlive = MainActivity.activityAlive;
        return mainActivity.awaitServiceCommit(0L, this);
    }
}
