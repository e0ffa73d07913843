// Stand-in for the Google Mobile Ads SDK's initialization status: an empty marker handed to the
// completion listener.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public interface InitializationStatus {
}
