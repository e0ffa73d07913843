package com.valbelix.inventoryworkspace;

public final class TutorialControls {
  private TutorialControls() {}

  /**
   * Pages above 21, 17 to 20, and negative pages all accept "more" or "sales". A null source
   * throws, and screen is read only for pages 2 to 5.
   */
  public static boolean page(int page, String screen, String source) {
    if (page == 0) {
      return source.equals("stores") || source.equals("customize");
    }
    // Page 21 accepts the same sources as page 1.
    if (page == 1 || page == 21) {
      return source.equals("more") || source.equals("customize");
    }
    if (page >= 2 && page <= 5) {
      // On the editor screen, pages 2 to 5 accept only the editor as source.
      if (screen.equals("editor")) {
        return source.equals("editor");
      }
      return source.equals("inventory") || source.equals("detail") || source.equals("editor");
    }
    if (page >= 6 && page <= 9) {
      return source.equals("inventory") || source.equals("detail");
    }
    if (page >= 10 && page <= 12) {
      return source.equals("home");
    }
    if (page >= 13 && page <= 15) {
      return source.equals("cart");
    }
    if (page == 16) {
      return source.equals("home") || source.equals("cart");
    }
    return source.equals("more") || source.equals("sales");
  }

  public static boolean reveal(
      boolean screen,
      boolean changed,
      boolean mounted,
      boolean dismissing) {
    return !dismissing && (screen || changed);
  }

  /**
   * Enter acts once, on key-up. Other events are matched by IME action.
   */
  public static boolean editorAction(int action, int keyCode, int keyAction) {
    if (keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
      return keyAction == android.view.KeyEvent.ACTION_UP;
    }
    return action == android.view.inputmethod.EditorInfo.IME_ACTION_GO
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_SEND
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_NEXT
        || action == android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
  }

  /**
   * Steps not listed here map to an empty string.
   */
  public static String field(int current) {
    if (current == 2) {
      return "name";
    }
    if (current == 3) {
      return "unit";
    }
    if (current == 4) {
      return "price";
    }
    if (current == 7) {
      return "stock-quantity";
    }
    if (current == 11) {
      return "cart-quantity";
    }
    return "";
  }

  /**
   * Returns how far the card extends past the safe area on each side, as {left, top, right,
   * bottom}, each at least 0.
   */
  public static int[] safe(
      int cardLeft, int cardTop,
      int cardWidth, int cardHeight,
      int boundsLeft, int boundsTop,
      int boundsRight, int boundsBottom,
      int insetLeft, int insetTop,
      int insetRight, int insetBottom,
      int imeBottom, boolean imeVisible,
      int limit) {
    // Bounds bottom 2000, inset 100 and a visible keyboard of 800 give 1200. A card at 1000 that
    // is 300 tall then overflows by 100.
    int contentBottom = boundsBottom - Math.max(insetBottom, imeVisible ? imeBottom : 0);
    // limit applies only when it is greater than cardTop, that is, below the card's top edge.
    if (limit > cardTop) {
      contentBottom = Math.min(contentBottom, limit);
    }
    int left = Math.max(0, boundsLeft + insetLeft - cardLeft);
    int top = Math.max(0, boundsTop + insetTop - cardTop);
    int right = Math.max(0, cardLeft + cardWidth - (boundsRight - insetRight));
    int bottom = Math.max(0, cardTop + cardHeight - contentBottom);
    return new int[] { left, top, right, bottom };
  }
}
