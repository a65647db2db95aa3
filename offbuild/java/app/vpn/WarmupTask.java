/*
 * Runnable that runs service.warmHysteriaGated for one host with the given timeout and the flag
 * true. It hands the outcome to a shared queue, so another thread can collect results from several
 * tasks.
 */
package app.vpn;

import com.soltanex.MyVpnService;

import java.util.concurrent.ArrayBlockingQueue;

public final class WarmupTask implements Runnable {

    public final long timeoutMs;

    public final ArrayBlockingQueue results;

    public final MyVpnService service;

    public final String host;

    public WarmupTask(MyVpnService service, String host, long timeoutMs, ArrayBlockingQueue results) {
        this.service = service;
        this.host = host;
        this.timeoutMs = timeoutMs;
        this.results = results;
    }

    @Override
    public final void run() {
        ScreenComposables outcome;
        MyVpnService service = this.service;
        String host = this.host;
        long timeoutMs = this.timeoutMs;
        try {
            outcome = service.warmHysteriaGated(host, timeoutMs, true);
        } catch (Throwable e) {
            // Any Throwable becomes FAIL, so every run still puts an outcome in the queue.
            outcome = ScreenComposables.FAIL;
        }
        // offer does not block; if the bounded queue is already full, this outcome is dropped.
        this.results.offer(outcome);
    }
}
