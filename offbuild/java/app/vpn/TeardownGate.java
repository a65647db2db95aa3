/*
 * Serializes teardown work through one static lock. runTeardown counts itself in activeCount and
 * waits on idle until busy is false. It then runs the body inline, aborts, or hands the body to a
 * daemon thread, and reports which path it took as a TeardownOutcome. release lowers the count and
 * wakes waiters once it reaches zero; isActive reports whether any caller is inside.
 */
package app.vpn;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.connect.ConnectResult;
import app.task.TaskRunnable;

public abstract class TeardownGate {
    public static boolean busy;
    public static int activeCount;
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition idle = lock.newCondition();

    public static final ReentrantLock spareLock = new ReentrantLock();

    /* Waits (lock held) until the gate is no longer busy; false on timeout or interrupt. */
    public static boolean awaitIdle(long deadlineMillis) {
        // The deadline is a duration, not a clock time: 250 becomes 250,000,000 ns. awaitNanos
        // returns the time left, so the loop re-checks busy after early or spurious wakeups.
        // Callers must hold lock.
        long nanos = deadlineMillis * 1000000L;
        while (busy) {
            if (nanos <= 0) {
                return false;
            } else {
                try {
                    nanos = idle.awaitNanos(nanos);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that awaitNanos cleared.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    public static void release() {
        lock.lock();
        try {
            int i = activeCount;
            // The guard keeps an extra release from driving the count below zero.
            if (i > 0) {
                activeCount = i - 1;
            }

            if (activeCount == 0) {
                idle.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    public static final boolean isActive() {
        lock.lock();

        try {
            return activeCount > 0;
        } finally {
            lock.unlock();
        }
    }

    public static ConnectResult runTeardown(long deadlineMillis, TeardownTask body, boolean abandonOnTimeout) {
        lock.lock();

        boolean acquired;
        try {
            activeCount++;
            acquired = awaitIdle(deadlineMillis);
        } finally {
            lock.unlock();
        }

        if (!acquired) {
            // Without abandonOnTimeout the count is released and ABORTED is returned. In the
            // DEFERRED branch the count stays raised because the body has not run; only a failed
            // start releases it here.
            if (!abandonOnTimeout) {
                release();
                return new ConnectResult(10, TeardownOutcome.ABORTED);
            } else {
                Thread worker = new Thread(new TaskRunnable(6, body), "vpnr-hywarm-teardown");

                worker.setDaemon(true);

                try {
                    worker.start();
                } catch (Throwable t) {
                    release();
                    throw t;
                }

                return new ConnectResult(10, TeardownOutcome.DEFERRED);
            }
        } else {
            try {
                // If body throws, the count is still released and the exception propagates with no
                // result.
                body.run();
            } finally {
                release();
            }

            return new ConnectResult(10, TeardownOutcome.CLEAN);
        }
    }
}
