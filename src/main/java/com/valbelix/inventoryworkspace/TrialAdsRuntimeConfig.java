/*
 * Compile-time constants: two feature flags, both false, and an app identifier string.
 */
package com.valbelix.inventoryworkspace;

public final class TrialAdsRuntimeConfig {
  public static final boolean REHEARSAL_ENABLED = false;
  public static final boolean CONSENT_CONFIGURATION_READY = false;
  public static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
}
