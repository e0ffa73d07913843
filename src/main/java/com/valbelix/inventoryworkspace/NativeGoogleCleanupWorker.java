/*
 * Runs the cleanup clear and its cancellation on a two-thread daemon pool. clear admits one
 * operation at a time through the busy flag, and cancel admits at most one queued or running
 * cancellation. Joined waits for both the completion callback and the operation's return before
 * posting the result to the UI. busy is cleared only inside that posted task. close latches the
 * worker, shuts the pool down and interrupts a clear that is still running.
 */
package com.valbelix.inventoryworkspace;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** Runs Google cleanup and its cancellation on background threads. */
public final class NativeGoogleCleanupWorker {
    /** Posts completion callbacks back to the UI. */
    public interface Ui { void post(Runnable task); }

    /** Invoked on a worker thread. */
    public interface Operation { void clear(NativeGoogleCleanup.Completion completion); }

    /**
     * Two threads let a cancellation run while a clear is blocked.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "STROL-Google-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    private final Ui ui;
    private Thread clearingThread;
    private boolean closed, busy;
    private boolean cancelling;

    public NativeGoogleCleanupWorker(Ui ui) {
        this.ui = ui;
    }

    /** Starts one cancellation at a time; ignored once closed. */
    public void cancel(Runnable task) {
        synchronized(this) {
            // A repeat cancel is dropped silently while one is already pending.
            if(closed || cancelling) return;
            cancelling = true;
        }
        try {
            worker.execute(() -> {
                try { task.run(); }
                catch(RuntimeException ignored) {}
                finally { synchronized(NativeGoogleCleanupWorker.this) { cancelling = false; } }
            });
        } catch(RejectedExecutionException ignored) {
            // If the pool was shut down and rejected the task, the flag is reset so it does not
            // stay set.
            synchronized(this) { cancelling = false; }
        }
    }

    /** Rejects overlapping clears. */
    public void clear(Operation clear, NativeGoogleCleanup.Completion completion) {
        synchronized(this) {
            if(closed || busy) throw new IllegalStateException("Google cleanup worker unavailable.");
            busy = true;
        }
        try {
            worker.execute(() -> {
                synchronized(this) {
                    // If close wins the race before the task starts, no completion is ever
                    // delivered.
                    if(closed) return;
                    clearingThread = Thread.currentThread();
                }
                Joined joined = new Joined(completion);
                try {
                    // The operation may call back synchronously, later from another thread, or not
                    // before returning; Joined handles every order.
                    clear.clear(joined::completed);
                } catch(RuntimeException ignored) {
                    // If the operation already reported completion before throwing, this failure
                    // is ignored by Joined's first-call-wins guard.
                    joined.completed(new IllegalStateException("Google provider cleanup unavailable."));
                } finally {
                    joined.returned();
                    synchronized(NativeGoogleCleanupWorker.this) { clearingThread = null; }
                }
            });
        } catch(RejectedExecutionException failure) {
            synchronized(this) { busy = false; }
            // busy is reset before rethrowing, so the caller may try again.
            throw failure;
        }
    }

    /** Closing is the worker latch: no later operation can be admitted. */
    public void close() {
        Thread interrupted;
        synchronized(this) {
            closed = true;
            interrupted = clearingThread;
        }
        worker.shutdown();
        // Interrupt a clear that is still running.
        if(interrupted != null) interrupted.interrupt();
    }

    private final class Joined {
        private final NativeGoogleCleanup.Completion completion;
        /**
         * Only the first completion is kept; later calls are ignored.
         */
        private boolean completed;
        private boolean returned;
        private Exception failure;
        private boolean posted;

        Joined(NativeGoogleCleanup.Completion completion) { this.completion = completion; }

        synchronized void completed(Exception error) {
            if(completed) return;
            completed = true;
            failure = error;
            deliver();
        }

        synchronized void returned() {
            returned = true;
            deliver();
        }

        private void deliver() {
            // Publish once, only after the operation has both completed and returned.
            if(!returned || !completed || posted) return;
            // posted is set even when closed, so nothing is delivered afterwards.
            posted = true;
            synchronized(NativeGoogleCleanupWorker.this) {
                if(closed) return;
            }
            Runnable publish = () -> {
                synchronized(NativeGoogleCleanupWorker.this) {
                    // closed is checked again on the UI side, because close may run between post
                    // and execution. Clearing busy here admits the next clear only after the UI
                    // has received this result.
                    if(closed) return;
                    busy = false;
                }
                completion.complete(failure);
            };
            ui.post(publish);
        }
    }
}
