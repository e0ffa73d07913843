// Stand-in for the Google Mobile Ads SDK's MobileAds entry point: initialization finishes at once
// and reports to the listener on the calling thread. No ads are ever served by this build.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

public final class MobileAds {
  private MobileAds() {
  }

  public static void initialize(
      Context context,
      InitializationConfig config,
      OnAdapterInitializationCompleteListener listener) {
    // Context and config are ignored here, while the real SDK initializes with the app id that the
    // config carries.
    listener.onAdapterInitializationComplete(new InitializationStatus() {
    });
  }
}
