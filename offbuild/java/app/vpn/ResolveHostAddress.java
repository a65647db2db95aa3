/*
 * Coroutine body that resolves a host name to a text IP address. It makes at most three lookups
 * and returns the first non-null address, or null if none succeeds. create copies hostName into a
 * fresh instance, and invoke builds that instance and runs it at once with Unit.
 */
package app.vpn;

import java.net.InetAddress;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ResolveHostAddress extends SuspendLambda implements Function2<Object, Object, Object> {

    public final String hostName;

    public ResolveHostAddress(String hostName, Continuation completion) {
        super(2, completion);
        this.hostName = hostName;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Each new coroutine run gets its own instance bound to the same host name.
        return new ResolveHostAddress(this.hostName, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ResolveHostAddress) this.create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            // Rethrows if the coroutine was resumed with a failure instead of a value.
            ResultKt.throwOnFailure(result);
            String address = null;
            // Trace: attempt 1 fails and sleeps 400 ms, attempt 2 fails and sleeps, attempt 3
            // fails without sleeping, then attempt becomes 4 and the loop ends. The worst case is
            // about 800 ms of sleep plus three lookups.
            int attempt = 1;
            // Up to three lookups, pausing after a failed one unless it was the last
            while (attempt < 4) {
                try {
                    address = InetAddress.getByName(this.hostName).getHostAddress();
                    if (address != null) {
                        return address;
                    }
                } catch (Exception e) {
                    if (attempt < 3) {
                        // Thread.sleep blocks the running thread rather than suspending the
                        // coroutine.
                        Thread.sleep(400L);
                    }
                }
                attempt++;
            }
            // Only reached when no lookup produced a non-null address, so this returns null.
            return address;
        } catch (Throwable thrown) {
            // Any Throwable, including InterruptedException from sleep, leaves unchanged and
            // undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
