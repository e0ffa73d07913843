/*
 * Tracks an inactivity deadline for one account against a monotonic elapsed-time clock.
 * `authenticated()` starts a five-minute window, and each `interaction()` extends it. Expiry, a
 * clock reading that moves backwards, or an account change invalidates the window until
 * `authenticated()` runs again.
 */
package com.valbelix.inventoryworkspace;

/** One-account, monotonic five-minute authenticated-interaction lifetime. */
public final class CustomerIdle {
    public static final long TIMEOUT_MS = 5L * 60L * 1000L;
    private long deadline = -1L;
    private long lastInteraction = -1L;
    private String account = "";

    public boolean account(String accountId) {
        String next = accountId == null ? "" : accountId;
        // Repeating the same account keeps the current window; only a change resets it.
        if (account.equals(next)) return false;
        account = next;
        invalidate();
        return true;
    }
    public void authenticated(long nowElapsedMs) {
        // A negative timestamp is treated as unusable and ends the window.
        if (nowElapsedMs < 0L) { invalidate(); return; }
        lastInteraction = nowElapsedMs;
        deadline = nowElapsedMs + TIMEOUT_MS;
    }
    public boolean valid(long nowElapsedMs) {
        // Trace: authenticated at 1000 sets the deadline to 301000, so `valid(301000)` fails and
        // invalidates. Any time earlier than the last interaction also fails.
        if (deadline < 0L || nowElapsedMs < 0L || nowElapsedMs < lastInteraction
            || nowElapsedMs >= deadline) { invalidate(); return false; }
        lastInteraction = nowElapsedMs;
        return true;
    }
    /**
     * Validates first, so an expired window is never extended.
     */
    public boolean interaction(long nowElapsedMs) {
        if (!valid(nowElapsedMs)) return false;
        deadline = nowElapsedMs + TIMEOUT_MS;
        return true;
    }
    public long deadline() { return deadline; }
    public long remaining(long nowElapsedMs) {
        // Calling this also records the time as an interaction; an expired window yields 0 and is
        // invalidated.
        return valid(nowElapsedMs) ? deadline - nowElapsedMs : 0L;
    }
    public void invalidate() { deadline = -1L; lastInteraction = -1L; }
}
