// Stand-in for the Google Mobile Ads SDK's AdView: a plain, empty android.view.View. Every banner
// load fails: onAdFailedToLoad is posted to the main looper, unless the view was destroyed first.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends View {
  private boolean destroyed;

  public AdView(Context context) {
    super(context);
  }

  /**
   * The request is never read here, while the real SDK loads an ad for its ad unit id and size.
   */
  public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!destroyed) {
        callback.onAdFailedToLoad(new LoadAdError("No ads are served by the stand-in SDK."));
      }
    });
  }

  public void destroy() {
    destroyed = true;
  }
}
