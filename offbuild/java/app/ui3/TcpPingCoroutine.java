package app.ui3;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpPingCoroutine extends a5.i_2 implements h5.e_2 {
    public final String host;
    public final int port;

    public TcpPingCoroutine(String host, int port, Y4.d_2 continuation) {
        super(2, continuation);
        this.host = host;
        this.port = port;
    }

    @Override
    public final Y4.d_2 create(Object obj, Y4.d_2 continuation) {
        return new TcpPingCoroutine(this.host, this.port, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((TcpPingCoroutine) create((r5.B_2) obj, (Y4.d_2) obj2)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Z4.a_2 coroutineSingletons = Z4.a_2.COROUTINE_SUSPENDED;
        u0.c_2.i0(obj);
        // An empty host returns null without opening a socket.
        if (this.host.length() == 0) {
            return null;
        }
        // Measures how long a TCP connect takes; any failure yields null
        try {
            // Timing starts before the socket is created and ends after close, so both are
            // counted. A 120 ms connect reports about 120. A connect gives up after 2500 ms.
            long currentTimeMillis = System.currentTimeMillis();
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(this.host, this.port), 2500);
            } catch (Throwable connectError) {
                // close the socket with the connect failure as cause, then rethrow
                W.q_2.w(socket, connectError);
                throw connectError;
            }
            socket.close();
            return Integer.valueOf((int) (System.currentTimeMillis() - currentTimeMillis));
        } catch (Throwable th) {
            return null;
        }
    }
}
