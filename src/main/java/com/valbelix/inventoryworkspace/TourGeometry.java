/*
 * Rectangle math for placing a tour card. Box is an immutable float rectangle with half-open
 * edges, clip intersects one with limits, and local shifts coordinates from one origin to another.
 * place looks for a card slot as wide as the root minus both margins: it first tries the slot just
 * below the top limit, then the slot under each occupied box in list order. free accepts a slot
 * only if it lies within the vertical limits and clears every occupied box after that box is
 * widened by the gap on all sides.
 */
package com.valbelix.inventoryworkspace;

import java.util.List;

public final class TourGeometry {
  private TourGeometry() {}

  /**
   * The result can be empty (right <= left or bottom <= top) when the limits miss the source, so
   * callers can test it with empty().
   */
  public static Box clip(Box source, float left, float top, float right, float bottom) {
    return new Box(
        Math.max(source.left, left),
        Math.max(source.top, top),
        Math.min(source.right, right),
        Math.min(source.bottom, bottom));
  }

  /**
   * Rejection gives null, not an empty box. Only the vertical range is checked, so horizontal fit
   * depends on the width the caller passes.
   */
  private static Box free(int left, int top, int width, int height, int minimum, int maximum, List<Box> occupied, int gap) {
    Box candidate = new Box(left, top, left + width, top + height);
    if (top < minimum || candidate.bottom > maximum) {
      return null;
    }
    for (Box area : occupied) {
      if (candidate.overlaps(new Box(
          area.left - gap,
          area.top - gap,
          area.right + gap,
          area.bottom + gap))) {
        return null;
      }
    }
    return candidate;
  }

  public static Box local(
      float targetLeft,
      float targetTop,
      float targetRight,
      float targetBottom,
      int rootLeft,
      int rootTop,
      int screenLeft,
      int screenTop) {
    // The offset is root origin minus screen origin. With the root at 100 and the screen at 40, a
    // target left of 10 moves to 70.
    float deltaLeft = rootLeft - screenLeft;
    float deltaTop = rootTop - screenTop;
    return new Box(
        targetLeft + deltaLeft,
        targetTop + deltaTop,
        targetRight + deltaLeft,
        targetBottom + deltaTop);
  }

  public static Box place(int rootWidth, int minimum, int maximum, int cardHeight, int margin, int gap, List<Box> occupied) {
    // A margin of 16 on a 360-wide root leaves a card 328 wide, starting at x 16.
    int width = rootWidth - (margin * 2);
    if (width <= 0 || cardHeight <= 0) {
      return null;
    }
    Box candidate = free(margin, minimum + margin, width, cardHeight, minimum, maximum, occupied, gap);
    if (candidate != null) {
      return candidate;
    }
    for (Box area : occupied) {
      // The bottom is rounded up before the gap is added. An area ending at 120.4 with gap 8 tries
      // a card top of 129.
      candidate = free(
          margin,
          (int) Math.ceil(area.bottom) + gap,
          width,
          cardHeight,
          minimum,
          maximum,
          occupied,
          gap);
      if (candidate != null) {
        return candidate;
      }
    }
    return null;
  }

  public static final class Box {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public Box(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public boolean contains(float x, float y) {
      // Edges are half-open: a point on the right or bottom edge is outside.
      return !empty() && x >= left && x < right && y >= top && y < bottom;
    }

    public boolean empty() {
      return right <= left || bottom <= top;
    }

    /**
     * Strict comparisons mean boxes that only share an edge do not overlap, and an empty box
     * overlaps nothing.
     */
    public boolean overlaps(Box other) {
      return !empty()
          && !other.empty()
          && left < other.right
          && right > other.left
          && top < other.bottom
          && bottom > other.top;
    }
  }
}
