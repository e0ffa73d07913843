/*
 * Guards consent callbacks with a generation counter. beginUpdate hands out the current generation
 * as a token, and callbacks count only while the context is allowed and the token still matches.
 */
package com.valbelix.inventoryworkspace;

/**
 * Tracks whether a UMP request belongs to the still-open test-ad context.
 */
public final class TrialAdsConsentLifecycle {
  boolean attempted;
  boolean updated;
  boolean handled;
  boolean formBusy;
  boolean contextAllowed;
  int generation;

  public int beginUpdate() {
    attempted = true;
    return generation;
  }

  public void beginForm() {
    formBusy = true;
  }

  public boolean accepts(int token) {
    return contextAllowed && token == generation;
  }

  /**
   * The form result is recorded only for a current token. A stale token leaves formBusy and
   * handled untouched.
   */
  public boolean finishForm(int token, boolean success) {
    if (!accepts(token)) {
      return false;
    }
    formBusy = false;
    handled = success;
    return true;
  }

  /**
   * Leaving a context that was allowed or busy bumps the generation and clears every flag, so all
   * earlier tokens fail. Entering an allowed context keeps the flags as they are.
   */
  public void context(boolean allowed) {
    if (!allowed && (contextAllowed || attempted || updated || formBusy)) {
      generation += 1;
      attempted = false;
      updated = false;
      handled = false;
      formBusy = false;
    }
    contextAllowed = allowed;
  }
}
