/*
 * Ads may show only if trial, foreground, online, unlocked, startup, content and slot all hold and
 * closed does not.
 */
package com.valbelix.inventoryworkspace;

public final class TrialAdsPolicy {
  private TrialAdsPolicy() {}

  public static boolean eligible(
      boolean trial, boolean foreground, boolean online, boolean unlocked,
      boolean startup, boolean content, boolean slot, boolean closed) {
    return trial && foreground && online && unlocked && startup && content
        && slot && !closed;
  }
}
