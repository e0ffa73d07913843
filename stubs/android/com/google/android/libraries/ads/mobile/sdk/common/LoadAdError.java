// Stand-in for the Google Mobile Ads SDK's LoadAdError: the failure a stand-in banner load
// reports. The app never reads it; the message only shows up in toString() for debugging.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class LoadAdError {
  private final String message;

  public LoadAdError(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return "LoadAdError: " + message;
  }
}
