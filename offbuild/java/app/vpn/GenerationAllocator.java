/*
 * Hands out generation numbers checked against OwnerArbiter. resolve reuses the current generation
 * when the same entry point owns it, or when it is unowned and above store.settledGeneration;
 * otherwise it moves past both through advanceGeneration. reservedAt and pending track one
 * reservation and reset whenever the generation advances. Every method locks this object and reads
 * settledGeneration under the store's monitor, so the lock order is allocator, then store.
 */
package app.vpn;

import java.util.concurrent.atomic.AtomicLong;

public final class GenerationAllocator {
    public final OwnerArbiter store;
    public final AutoCandidateSelector clock;
    public volatile long generation;
    public volatile long reservedAt;
    public volatile int pending;
    public final AtomicLong counter;

    public GenerationAllocator(OwnerArbiter store, AutoCandidateSelector clock) {
        this.store = store;
        this.clock = clock;
        this.reservedAt = -1;
        this.counter = new AtomicLong(0);
    }

    public final synchronized long resolve(AdmissionSource entryPoint) {
        long gen = this.generation;
        AdmissionSource owner = store.ownerFor(gen);

        // An owner other than the caller forces a new generation; a null entryPoint accepts
        // whatever owner is recorded.
        if (owner != null) {
            if (entryPoint != null && owner != entryPoint) {
                return advanceGeneration();
            } else {
                return gen;
            }
        } else {
            boolean inFlight = false;
            synchronized(store) {
                if (gen <= store.settledGeneration) {
                    inFlight = true;
                }
            }

            if (!inFlight) {
                clock.setGeneration(gen);
                return gen;
            } else {
                return advanceGeneration();
            }
        }
    }

    /**
     * True when reservedAt is new, in which case pending is cleared, or when it repeats with
     * pending above zero; false for a repeat with nothing pending.
     */
    public final synchronized boolean markReserved(long reservedAt) {
        if (this.reservedAt != reservedAt) {
            this.reservedAt = reservedAt;
            pending = 0;
            return true;
        } else {
            if (pending > 0) {
                pending = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    public final synchronized long acquireForQuickConnect() {
        long gen = resolve(AdmissionSource.SERVICE);
        store.claimForService(gen, "quickConnect");
        return gen;
    }

    public final synchronized void setPending(int delta, long reservedAt) {
        if (this.reservedAt != reservedAt) {
            return;
        } else {
            // Ignored for any other reservedAt; a zero or negative delta stores 0.
            pending = delta > 0 ? delta : 0;
        }
    }

    public final synchronized long advanceGeneration() {
        long current = this.generation;
        long settled;
        synchronized (store) {
            settled = store.settledGeneration;
        }

        // With generation 5 and settledGeneration 8 the result is 9, so a new generation never
        // repeats a settled one.
        long next = Math.max(current, settled) + 1L;
        this.generation = next;
        clock.setGeneration(next);
        reservedAt = -1L;
        this.pending = 0;
        return next;
    }
}
