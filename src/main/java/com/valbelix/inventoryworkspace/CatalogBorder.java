/*
 * Draws a rounded card background whose outline color shows a stock-warning level. When a level is
 * set, it also draws a thicker accent stroke at the top-right corner. All sizes are in
 * density-independent units multiplied by density. The alpha from setAlpha scales the color's own
 * alpha for both the fill and the stroke.
 */
package com.valbelix.inventoryworkspace;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class CatalogBorder extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int warning;
    private final int surface;
    private final int line;
    /**
     * Kept apart from the paint because draw resets the paint color on every call.
     */
    private int alpha = 255;

    public CatalogBorder(float density, int warning) {
        // Default colors are an opaque white surface and a light grey outline.
        this(density, warning, 0xffffffff, 0xffdde5ee);
    }

    public CatalogBorder(float density, int warning, int surface, int line) {
        this.density = density;
        this.warning = warning;
        this.surface = surface;
        this.line = line;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float inset = 2f * density;
        float radius = 12f * density;
        RectF box = new RectF(
                bounds.left + inset, bounds.top + inset,
                bounds.right - inset, bounds.bottom - inset);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(surface);
        // Applied after setColor, which overwrites alpha. For example, an opaque color with alpha
        // 128 gives 255*128/255 = 128.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        // Levels 3, 2 and 1 each have a fixed outline color, and any other value uses the line
        // color.
        paint.setColor(warning == 3 ? 0xffc34c55
                : warning == 2 ? 0xffc69528
                : warning == 1 ? 0xff3b9469
                : line);
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRoundRect(box, radius, radius, paint);
        // Any nonzero warning, including values outside 1–3, draws the accent in the current
        // outline color and alpha.
        if (warning == 0) return;
        paint.setStrokeWidth(4f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The accent runs along the top edge from up to 52 units left of the corner and curves
        // around it. It then runs down for up to 36 units. Math.max and Math.min keep it within
        // the straight edges of small boxes.
        Path accent = new Path();
        accent.moveTo(Math.max(
                box.left + radius, box.right - 52f * density), box.top);
        accent.lineTo(box.right - radius, box.top);
        accent.quadTo(box.right, box.top, box.right, box.top + radius);
        accent.lineTo(box.right, Math.min(
                box.bottom - radius, box.top + 36f * density));
        canvas.drawPath(accent, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
