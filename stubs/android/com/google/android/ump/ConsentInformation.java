// Stand-in for the UMP consent SDK's ConsentInformation. The app only declares fields of this type
// (it never obtains an instance in this build), so this is just the type with the two queries the
// app makes.
package com.google.android.ump;

public interface ConsentInformation {
  boolean canRequestAds();

  PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

  enum PrivacyOptionsRequirementStatus {
    /**
     * Only REQUIRED exists here; the UMP SDK also defines UNKNOWN and NOT_REQUIRED.
     */
    REQUIRED
  }
}
