/*
 * Shares one initialization future at a time: the first start runs the work on the given executor,
 * and later calls get the same future. When the eligibility check fails, the slot is cleared
 * before the future completes DEFERRED, so the next start begins a new attempt. READY and FAILED
 * stay cached for every later call.
 */
package com.valbelix.inventoryworkspace;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Shares one SDK initialization between callers. A deferred attempt can be
 * started again; any other outcome is kept for later calls.
 */
public final class TrialAdsInitialization {
  public enum Outcome { READY, DEFERRED, FAILED }

  private CompletableFuture<Outcome> current;

  public synchronized CompletableFuture<Outcome> start(
      BooleanSupplier eligible,
      Consumer<Consumer<Boolean>> initialize,
      Executor executor) {
    if (current != null) {
      return current;
    }
    CompletableFuture<Outcome> future = new CompletableFuture<>();
    current = future;
    try {
      executor.execute(() -> {
        if (!eligible.getAsBoolean()) {
          // Cleared under the same lock that start uses, and only if no newer future has replaced
          // this one.
          synchronized (this) {
            if (current == future) {
              current = null;
            }
          }
          future.complete(Outcome.DEFERRED);
          return;
        }
        try {
          // The initializer's callback chooses READY or FAILED. If the callback never fires, the
          // future stays pending.
          initialize.accept(success -> future.complete(success ? Outcome.READY : Outcome.FAILED));
        } catch (RuntimeException | LinkageError ignored) {
          future.complete(Outcome.FAILED);
        }
      });
    } catch (RuntimeException ignored) {
      // An executor that rejects the task fails the attempt, and that FAILED result stays cached.
      future.complete(Outcome.FAILED);
    }
    return future;
  }
}
