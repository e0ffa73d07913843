/*
 * Decides whether a scheduled tutorial refresh still applies. Every lifecycle flag must be
 * favourable, and the previous id must be non-empty and equal both the scheduled id and the next
 * id.
 */
package com.valbelix.inventoryworkspace;

public final class TutorialRefresh {
  private TutorialRefresh() {}

  public static boolean keep(
      boolean due,
      boolean closing,
      boolean mounted,
      boolean scheduled,
      boolean resumed,
      boolean current,
      boolean superseded,
      boolean dismissed,
      String scheduledId,
      String previousId,
      String nextId) {
    // Calling equals on the checked previous id means a null scheduled or next id never matches.
    return due && !closing && mounted && scheduled && resumed && current
        && !superseded && !dismissed && previousId != null && !previousId.isEmpty()
        && previousId.equals(scheduledId) && previousId.equals(nextId);
  }
}
