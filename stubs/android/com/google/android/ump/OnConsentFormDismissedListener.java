// Stand-in for the UMP consent SDK's form-dismissed listener; error is null on success.
package com.google.android.ump;

public interface OnConsentFormDismissedListener {
  void onConsentFormDismissed(FormError error);
}
