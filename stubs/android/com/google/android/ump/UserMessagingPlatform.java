// Stand-in for the UMP consent SDK's UserMessagingPlatform: the privacy options form shows nothing
// and is reported dismissed without error (null) on the activity's UI thread.
package com.google.android.ump;

import android.app.Activity;

public final class UserMessagingPlatform {
  private UserMessagingPlatform() {
  }

  public static void showPrivacyOptionsForm(
      Activity activity, OnConsentFormDismissedListener listener) {
    activity.runOnUiThread(() -> listener.onConsentFormDismissed(null));
  }
}
