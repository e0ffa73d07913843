package com.valbelix.inventoryworkspace;

/** Android-free horizontal drawer gesture state. */
public final class StoreSwipeGesture {
    private final float slop;
    private final float width;

    private boolean active;
    private boolean captured;
    private float x;
    private float y;
    private float base;
    private float offset;

    public StoreSwipeGesture(float touchSlop, float drawerWidth) {
        slop = touchSlop;
        // The drag range is at least twice the slop. For example, slop 10 with width 15 gives 20.
        width = Math.max(drawerWidth, touchSlop * 2F);
    }

    public void begin(float pointerX, float pointerY, boolean open, boolean enabled) {
        x = pointerX; y = pointerY;
        // An open drawer starts at full offset, a closed one at 0.
        base = open ? width : 0F;
        offset = base;
        active = enabled; captured = false;
    }

    public void cancel() {
        active = captured = false;
        base = offset = 0F;
    }

    public boolean pending() { return active && !captured; }
    public boolean captured() { return captured; }
    public float offset() { return offset; }

    /** Returns whether this event belongs to the open/closing drawer. */
    public boolean move(float pointerX, float pointerY, boolean pointerDown, int pointerCount) {
        if (!active) return captured;
        if (!pointerDown || pointerCount != 1) { cancel(); return false; }
        float dx = pointerX - x;
        float dy = Math.abs(pointerY - y);
        if (!captured) {
            // Orthogonal vertical content scrolling is preserved until it deliberately wins.
            if (dy > slop && dy >= Math.abs(dx) * 1.35F) {
                active = false; return false;
            }
            // Vertical needs dy ≥ 1.35·|dx| and horizontal |dx| > 1.35·dy. Between the two ratios
            // the gesture stays pending.
            if (Math.abs(dx) > slop && Math.abs(dx) > dy * 1.35F) captured = true;
        }
        // Leftward movement (negative dx) increases the offset, which is clamped to [0, width].
        if (captured) offset = Math.max(0F, Math.min(width, base - dx));
        return captured;
    }

    /** Applies a final move and reports whether the drawer should end up open. */
    public boolean release(float pointerX, float pointerY, boolean pointerDown,
            int pointerCount) {
        boolean wasCaptured = captured;
        if (wasCaptured) move(pointerX, pointerY, pointerDown, pointerCount);
        boolean result = wasCaptured && active && captured && pointerDown
                && pointerCount == 1 && offset >= width * 0.5F;
        cancel();
        return result;
    }
}
