/*
 * Coroutine block that resolves hostname and returns the textual address, or null after three
 * failed attempts. invoke runs invokeSuspend directly. Unlike DnsResolver, each failed lookup is
 * logged before the retry pause.
 */
package app.vpn;

import java.net.InetAddress;

import app.logging.ErrorLog;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/* Resolves the host name, up to three attempts 400 ms apart, logging each failure. */
public final class SubmarineDnsResolver extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String hostname;

    public SubmarineDnsResolver(String hostname, Continuation continuation) {
        super(2, continuation);
        this.hostname = hostname;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new SubmarineDnsResolver(this.hostname, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SubmarineDnsResolver) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            String address = null;
            // i starts at 1 so the logged attempt number reads 1, 2 or 3. A null address ends an
            // attempt without logging or sleeping.
            for (int i = 1; i < 4; i++) {
                try {
                    address = InetAddress.getByName(this.hostname).getHostAddress();
                    if (address != null) {
                        return address;
                    }
                } catch (Exception e) {
                    DebugLogger logger = DebugLogger.INSTANCE;
                    // The message prefix carries the attempt number, and the exception and
                    // DebugLogger are passed alongside it.
                    ErrorLog.logWithCause(e, new StringBuilder("startSubmarineVpn: DNS resolve attempt ").append(i).append(" failed: "), logger);
                    if (i < 3) {
                        // There is no pause after attempt 3. sleep blocks the thread, and an
                        // interrupt here escapes to the outer catch and is rethrown.
                        Thread.sleep(400L);
                    }
                }
            }
            return address;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any Throwable unchanged, checked ones included; the return type only lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
