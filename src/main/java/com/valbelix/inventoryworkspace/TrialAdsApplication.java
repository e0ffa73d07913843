/*
 * Acts as the WorkManager configuration provider and returns the builder's default configuration,
 * with no custom settings.
 */
package com.valbelix.inventoryworkspace;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Supplies the default WorkManager configuration.
 */
public final class TrialAdsApplication extends Application implements Configuration.Provider {
  @Override
  public Configuration getWorkManagerConfiguration() {
    return new Configuration.Builder().build();
  }
}
