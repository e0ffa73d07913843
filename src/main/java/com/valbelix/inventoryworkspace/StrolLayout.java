package com.valbelix.inventoryworkspace;

/** Scaled vector coordinates for the fixed 390×765 design. */
public final class StrolLayout {
    public final int contentHeight;
    public final int actionTop;
    public final float descriptionBottom;
    public final float scale;

    public StrolLayout(int width, float density, int buttonHeight, int minimumHeight) {
        // Pixels per design unit, capped at density. For example, width 1080 at density 3 gives
        // min(2.77, 3) = 2.77.
        scale = Math.min(width / 390f, density);
        descriptionBottom = 570f * scale;
        actionTop = Math.round(594f * scale);
        // Reserve the composition's intrinsic height as well as the live widget height:
        // an extremely dense display can make the fixed action bottom exceed 765 design units.
        contentHeight = Math.max(minimumHeight,
                Math.max(Math.round(765f * scale),
                        actionTop + buttonHeight + Math.round(24f * density)));
    }
}
