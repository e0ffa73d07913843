// Stand-in for the UMP consent SDK's FormError. The stand-in forms never fail, so no instance is
// ever made; the type exists for the app's callback signatures.
package com.google.android.ump;

public final class FormError {
  private FormError() {
  }
}
