package com.valbelix.inventoryworkspace;

/**
 * Ad identifiers used for trial banners.
 */
public final class TrialAdsTestConfig {
  /**
   * Passed to the ads SDK at initialization and when requesting the banner.
   */
  public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
  public static final String BANNER_ID = "ca-app-pub-3940256099942544/9214589741";

  private TrialAdsTestConfig() {}
}
