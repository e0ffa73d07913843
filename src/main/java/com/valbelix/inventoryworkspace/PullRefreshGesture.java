/*
 * Tracks one-finger downward drags that begin with the content at its top and decides whether the
 * release should refresh. begin() starts a touch. move() captures the drag once it is clearly
 * vertical and arms it past the threshold. progress() and stretch() feed the visual pull, and
 * release() reports the decision and resets all state through cancel().
 */
package com.valbelix.inventoryworkspace;

import java.util.Arrays;
import java.util.List;

public final class PullRefreshGesture {
    private static final List<String> PAGES = Arrays.asList(
            "home", "inventory", "module", "activity", "categories", "fields", "losses", "sales");

    public static boolean page(String name) {
        return PAGES.contains(name);
    }

    private final float slop;
    private final float threshold;
    private boolean active;
    private boolean captured;
    private boolean armed;
    private float x;
    private float y;
    private float distance;

    /**
     * The threshold is at least twice the slop: slop 40 with minimum 64 gives 80.
     */
    public PullRefreshGesture(float slop, float minimumThreshold) {
        this.slop = slop;
        this.threshold = Math.max(minimumThreshold, slop * 2);
    }

    public void begin(float x, float y, boolean rootAtTop) {
        this.x = x;
        this.y = y;
        distance = 0;
        active = rootAtTop;
        captured = false;
        armed = false;
    }

    public void cancel() {
        active = false;
        captured = false;
        armed = false;
        distance = 0;
    }

    public boolean armed() {
        return active && armed;
    }

    public boolean captured() {
        return captured;
    }

    /**
     * Before capture, an upward move beyond slop abandons the gesture, as does a sideways move
     * beyond slop that is at least as large as the vertical drop. Capture needs a drop beyond slop
     * that is also more than 1.35 times the sideways move, for example 20 down against 10 across.
     * Losing the primary pointer or adding a second one deactivates the gesture but keeps
     * captured, so the caller keeps consuming events.
     */
    public boolean move(float currentX, float currentY, boolean primaryDown, int pointerCount) {
        if (!active) return captured;
        if (!primaryDown || pointerCount != 1) {
            active = false;
            armed = false;
            return captured;
        }
        float horizontal = Math.abs(currentX - x);
        float vertical = currentY - y;
        if (!captured) {
            if (vertical < -slop || horizontal > slop && horizontal >= vertical) {
                active = false;
                return false;
            }
            if (vertical > slop && vertical > horizontal * 1.35f) captured = true;
        }
        distance = Math.max(0, vertical);
        armed = captured && distance >= threshold;
        return captured;
    }

    public float progress() {
        return active && captured ? Math.min(1.5f, distance / threshold) : 0;
    }

    /**
     * Eases the pull toward 1.3 times the threshold: threshold 100 and distance 130 give about 82.
     */
    public float stretch() {
        if (!active || !captured) return 0;
        double limit = threshold * 1.3;
        return (float) (limit * (1 - Math.exp(-distance / limit)));
    }

    public boolean release(float currentX, float currentY, boolean primaryDown, int pointerCount) {
        if (captured) move(currentX, currentY, primaryDown, pointerCount);
        boolean refresh = captured && active && armed && primaryDown && pointerCount == 1;
        cancel();
        return refresh;
    }
}
