/*
 * A state machine that guards sign-in while Google preferences are reset. begin moves to PENDING,
 * arms a 15-second timeout and asks the runtime to clear. The clear callback or the timeout then
 * moves the state to READY on success, or to RETIRED on failure or expiry. A generation counter
 * makes stale callbacks and timeouts do nothing. close ends the machine for good and drops the
 * observer.
 */
package com.valbelix.inventoryworkspace;

/** Tracks the state of resetting Google sign-in preferences. */
public final class NativeGoogleCleanup {
    /** Scheduling, timing and clearing services used by the cleanup. */
    public interface Runtime {
        long elapsed();
        void schedule(Runnable action,long delayMilliseconds);
        void cancel(Runnable action);
        void clear(Completion completion);
        void cancelClear();
    }

    /** Called when clearing finishes; failure is null on success. */
    public interface Completion {
        void complete(Exception failure);
    }

    /** Receives UI-state changes. */
    public interface Observer { void changed(); }

    /**
     * READY and RETIRED both allow sign-in, and CLOSED is final.
     */
    private enum Phase { READY, PENDING, RETIRED, CLOSED }
    private final Runtime runtime;
    private Observer observer;
    private Phase phase = Phase.READY;
    private String message = "";
    /**
     * Bumped by begin, retire and close. Callbacks compare it with the value they captured, so a
     * late one is ignored.
     */
    private long generation;
    private long deadline;
    private Runnable timeout;

    public NativeGoogleCleanup(Runtime runtime, Observer observer) {
        this.runtime = runtime;
        this.observer = observer;
    }

    public void begin() {
        if(phase == Phase.CLOSED) throw new IllegalStateException("Reopen STROL before signing in. [GC3]");
        if(phase == Phase.PENDING) throw new IllegalStateException(message);
        long requesting = ++generation;
        phase = Phase.PENDING;
        // The deadline is kept apart from the scheduled timeout so that reconcile can retire the
        // clear by elapsed time alone.
        deadline = runtime.elapsed() + 15000L;
        message = "Finishing Google sign-out...";
        timeout = () -> {
            if(requesting == generation && reconcile()) changed();
        };
        runtime.schedule(timeout, 15000L);
        changed();
        // The observer may have changed the state.
        if(requesting != generation || phase != Phase.PENDING) return;
        try {
            runtime.clear(error -> completed(requesting, error));
        } catch(RuntimeException failure) {
            // A synchronous throw is handled like a failed completion, which retires with GC2.
            completed(requesting, failure);
        }
    }

    /**
     * Throws with the current message while still pending before the deadline, or once closed.
     */
    public void retry() {
        reconcile();
        if(!allowsSignIn()) throw new IllegalStateException(message);
    }

    public boolean reconcile() {
        if(phase == Phase.PENDING && runtime.elapsed() >= deadline) {
            retire("Google preference reset did not finish. Continue with Google to choose your account again. [GC1]");
            return true;
        }
        return false;
    }

    public boolean allowsSignIn() { return phase == Phase.READY || phase == Phase.RETIRED; }
    public boolean ready() { return phase == Phase.READY; }
    public boolean busy() { return phase == Phase.PENDING; }
    public String message() { return message; }

    public void close() {
        ++generation;
        phase = Phase.CLOSED;
        if(timeout != null) runtime.cancel(timeout);
        timeout = null;
        observer = null;
        cancelProvider();
    }

    private void completed(long requesting, Exception error) {
        if(requesting != generation || phase != Phase.PENDING) return;
        // The deadline check comes first, so a success arriving after 15 seconds still retires
        // with GC1.
        if(reconcile()) changed();
        else if(error != null) {
            retire("Google preferences could not be reset. Continue with Google to choose your account again. [GC2]");
            changed();
        } else {
            if(timeout != null) runtime.cancel(timeout);
            timeout = null;
            phase = Phase.READY;
            message = "Signed out. Continue with Google to sign in.";
            changed();
        }
    }

    private void retire(String reason) {
        // Bumping the generation here makes the outstanding clear callback and the timeout do
        // nothing.
        ++generation;
        phase = Phase.RETIRED;
        message = reason;
        if(timeout != null) runtime.cancel(timeout);
        timeout = null;
        cancelProvider();
    }

    private void cancelProvider() {
        try { runtime.cancelClear(); }
        catch(RuntimeException ignored) { message += " Preference-reset cancellation was unavailable. [GC4]"; }
    }
    /**
     * The observer is read once into a local; after close it is null and no notice is sent.
     */
    private void changed() { Observer current = observer; if(current != null) current.changed(); }
}
