/*
 * Holder for one CompletableFuture, created empty with each instance for callers to complete or
 * await.
 */
package app.vpn;

import java.util.concurrent.CompletableFuture;

public final class PendingResult {
    public final CompletableFuture future = new CompletableFuture();
}
