// Stand-in for the Google Mobile Ads SDK's loaded banner. The stand-in AdView never loads one, so
// nothing implements this; it exists for the caller's onAdLoaded signature.
package com.google.android.libraries.ads.mobile.sdk.banner;

public interface BannerAd {
  void setBannerAdRefreshCallback(BannerAdRefreshCallback callback);
}
