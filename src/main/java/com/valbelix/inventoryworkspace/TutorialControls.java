/*
 * Stateless checks and measurements for the guided setup tutorial, keyed by GuidedSetup step
 * numbers. page tests step ranges in order, and the first one that matches decides which UI
 * sources may drive the step. safe turns card, window, inset and keyboard geometry into how far
 * the card overflows on each side.
 */
package com.valbelix.inventoryworkspace;

public final class TutorialControls {
  private TutorialControls() {}

  /**
   * Steps above PROFILE_SAVE, SALES to DONE, and negative steps all accept "more" or "sales". A
   * null source throws, and screen is read only for steps NAME to SAVE.
   */
  public static boolean page(int step, String screen, String source) {
    if (step == GuidedSetup.STORE) {
      return source.equals("stores") || source.equals("customize");
    }
    // PROFILE_SAVE accepts the same sources as PROFILE.
    if (step == GuidedSetup.PROFILE || step == GuidedSetup.PROFILE_SAVE) {
      return source.equals("more") || source.equals("customize");
    }
    // Steps already matched above never reach this range check.
    if (step >= GuidedSetup.NAME && step <= GuidedSetup.SAVE) {
      // On the editor screen, steps NAME to SAVE accept only the editor as source.
      if (screen.equals("editor")) {
        return source.equals("editor");
      }
      return source.equals("inventory") || source.equals("detail") || source.equals("editor");
    }
    if (step >= GuidedSetup.STOCK && step <= GuidedSetup.STOCK_APPLY) {
      return source.equals("inventory") || source.equals("detail");
    }
    if (step >= GuidedSetup.BROWSE && step <= GuidedSetup.CART_ADD) {
      return source.equals("home");
    }
    if (step >= GuidedSetup.CART && step <= GuidedSetup.SALE_CONFIRM) {
      return source.equals("cart");
    }
    if (step == GuidedSetup.INVOICE) {
      return source.equals("home") || source.equals("cart");
    }
    return source.equals("more") || source.equals("sales");
  }

  public static boolean reveal(
      boolean unrequested,
      boolean changed,
      boolean wasVisible,
      boolean visible) {
    // True only while hidden and either unrequested or changed. For example, hidden and changed
    // gives true, and visible always gives false.
    return !visible && (unrequested || changed);
  }

  public static boolean editorAction(int action, int keyCode, int keyAction) {
    // Hardware Enter counts only on key release, so one press is accepted once.
    if (keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
      return keyAction == android.view.KeyEvent.ACTION_UP;
    }
    // Otherwise, any of the five IME go, search, send, next or done actions counts.
    return action == android.view.inputmethod.EditorInfo.IME_ACTION_GO
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_SEND
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
  }

  public static String field(int step) {
    if (step == GuidedSetup.NAME) {
      return "name";
    }
    if (step == GuidedSetup.UNIT) {
      return "unit";
    }
    if (step == GuidedSetup.PRICE) {
      return "price";
    }
    if (step == GuidedSetup.STOCK_QUANTITY) {
      return "stock-quantity";
    }
    if (step == GuidedSetup.CART_QUANTITY) {
      return "cart-quantity";
    }
    // Every step without a text field maps to no field key.
    return "";
  }

  public static int[] safe(
      int cardLeft, int cardTop,
      int cardWidth, int cardHeight,
      int boundsLeft, int boundsTop,
      int boundsRight, int boundsBottom,
      int insetLeft, int insetTop,
      int insetRight, int insetBottom,
      int imeBottom, boolean imeVisible,
      int limit) {
    // The usable bottom subtracts the larger of the bottom inset and, if shown, the keyboard.
    // Bounds bottom 2000, inset 48 and a visible keyboard of 800 give 1200.
    int contentBottom = boundsBottom - Math.max(insetBottom, imeVisible ? imeBottom : 0);
    // The limit applies only when it lies below the card's top edge.
    if (limit > cardTop) {
      contentBottom = Math.min(contentBottom, limit);
    }
    // Each entry is how many pixels the card reaches past that side, never negative. A card with
    // top 1000, height 300 and a usable bottom of 1200 gives a bottom of 100.
    int left = Math.max(0, boundsLeft + insetLeft - cardLeft);
    int top = Math.max(0, boundsTop + insetTop - cardTop);
    int right = Math.max(0, cardLeft + cardWidth - (boundsRight - insetRight));
    int bottom = Math.max(0, cardTop + cardHeight - contentBottom);
    return new int[] { left, top, right, bottom };
  }
}
