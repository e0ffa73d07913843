// Stand-in for the Google Mobile Ads SDK's InitializationConfig: only carries the app id given to
// its builder.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
  private final String applicationId;

  private InitializationConfig(String applicationId) {
    this.applicationId = applicationId;
  }

  public static final class Builder {
    private final String applicationId;

    public Builder(String applicationId) {
      this.applicationId = applicationId;
    }

    public InitializationConfig build() {
      return new InitializationConfig(applicationId);
    }
  }
}
