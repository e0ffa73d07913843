// Stand-in for the Google Mobile Ads SDK's AdSize: only the standard banner size the app asks for.
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class AdSize {
  public static final AdSize BANNER = new AdSize();

  private AdSize() {
  }
}
