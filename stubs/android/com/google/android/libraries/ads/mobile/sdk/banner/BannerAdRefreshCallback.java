// Stand-in for the Google Mobile Ads SDK's banner refresh callback.
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface BannerAdRefreshCallback {
  void onAdRefreshed();

  void onAdFailedToRefresh(LoadAdError error);
}
