/*
 * Coroutine block that times one TCP connect to host and port and returns the time as a boxed Long
 * in milliseconds. invoke runs invokeSuspend directly without suspending.
 */
package app.vpn;

import android.net.Network;
import android.os.Build;

import com.soltanex.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/* Measures the TCP connect time to host:port; -1 when the connect fails. */
public final class TcpLatencyProbe extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String host;
    public final int port;
    public final int timeoutMs;

    public TcpLatencyProbe(MainActivity owner, String host, int port, int timeoutMs, Continuation continuation) {
        super(2, continuation);
        this.activity = owner;
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TcpLatencyProbe(this.activity, this.host, this.port, this.timeoutMs, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((TcpLatencyProbe) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        long j = -1;
        Socket socket = null;
        try {
            // The clock starts before the socket exists, and InetSocketAddress resolves host
            // inside the timed section. DNS lookup, binding and close therefore all count toward
            // the result; a start of 1000 and an end of 1042 give 42.
            long currentTimeMillis = System.currentTimeMillis();
            socket = new Socket();
            // Below API 36, the socket is bound to the network findNonVpnNetwork returns, if any.
            // A failed lookup or bind is ignored and the connect goes out unbound. From 36 up, no
            // binding is done.
            if (Build.VERSION.SDK_INT < 36) {
                try {
                    MainActivity mainActivity = this.activity;
                    Network findNonVpnNetwork = mainActivity.findNonVpnNetwork();
                    if (findNonVpnNetwork != null) {
                        findNonVpnNetwork.bindSocket(socket);
                    }
                } catch (Exception unused) {
                }
            }
            // timeoutMs bounds the connect, and per Socket.connect a value of 0 means no limit. An
            // unresolved host or a timeout throws and leaves the result at -1.
            socket.connect(new InetSocketAddress(this.host, this.port), this.timeoutMs);
            socket.close();
            j = System.currentTimeMillis() - currentTimeMillis;
        } catch (Exception unused2) {
            // A refused or timed-out connect still releases the socket's descriptor.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception unused3) {
                }
            }
        }
        return new Long(j);
    }
}
