package app.vpn;

import java.net.InetAddress;

public final class ResolveHostAddress extends a5.i_2 implements h5.e_2 {

    public final String hostName;

    public ResolveHostAddress(String hostName, Y4.d_2 completion) {
        super(2, completion);
        this.hostName = hostName;
    }

    @Override
    public final Y4.d_2 create(Object value, Y4.d_2 completion) {
        return new ResolveHostAddress(this.hostName, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ResolveHostAddress) this.create((r5.B_2) scope, (Y4.d_2) completion)).invokeSuspend(U4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Runs blocking DNS lookups and sleeps on the calling thread.
        try {
            Z4.a_2 suspended = Z4.a_2.COROUTINE_SUSPENDED;
            u0.c_2.i0(result);
            String address = null;
            int attempt = 1;
            // Up to three lookups, pausing after a failed one unless it was the last
            while (attempt < 4) {
                try {
                    address = InetAddress.getByName(this.hostName).getHostAddress();
                    // A null address counts as a miss and moves to the next attempt without
                    // pausing.
                    if (address != null) {
                        return address;
                    }
                } catch (Exception e) {
                    // No sleep after the third failure. The worst case adds 2 × 400 ms = 800 ms
                    // besides lookup time.
                    if (attempt < 3) {
                        Thread.sleep(400L);
                    }
                }
                attempt++;
            }
            // Still null here when all three attempts failed.
            return address;
        } catch (Throwable thrown) {
            // An interrupt during sleep surfaces here as InterruptedException, unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
