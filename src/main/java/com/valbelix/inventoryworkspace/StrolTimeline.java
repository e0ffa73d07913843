package com.valbelix.inventoryworkspace;

/** Wall-clock animation state, independent of Android lifecycle callbacks. */
public final class StrolTimeline {
    private long elapsed;
    private long last = -1L;
    private boolean running;

    public StrolTimeline(long initialElapsed) { elapsed = Math.max(0L, initialElapsed); }

    public long elapsed() { return elapsed; }

    /** Starts a new measurement interval rather than ever moving the loop backwards. */
    public void running(boolean value) { running = value; last = -1L; }

    /** @return total milliseconds of foreground progress after this frame. */
    public long frame(long nowMs) {
        if (running && last >= 0L)
            elapsed += Math.max(0L, Math.min(100L, nowMs - last));
        if (running) last = nowMs;
        return elapsed;
    }

    /**
     * Settles at 2500 ms. finish jumps to at least 2700 ms, past that point.
     */
    public boolean settled() { return elapsed >= 2_500L; }

    public void finish() { elapsed = Math.max(2_700L, elapsed); last = -1L; }

    public static float smooth(double raw) {
        float value = (float) Math.max(0.0, Math.min(1.0, raw));
        // Smoothstep 3v² − 2v³ on input clamped to [0, 1]. For example, 0.5 maps to 0.5 and 0.25
        // maps to 0.15625.
        return value * value * (3f - 2f * value);
    }
}
