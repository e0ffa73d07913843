/*
 * Shows a banner ad in a slot on the dashboard while the app is in a trial and every other display
 * condition holds. Callers push conditions through state and screen, which tear the ad down or
 * reconcile; obscured only tears down. Each destroyAd bumps a generation counter. Every
 * asynchronous callback compares its captured token and view with the current fields before
 * acting, so a result for a torn-down ad is dropped. TrialAdsConsentLifecycle applies the same
 * token rule to consent callbacks, and privacyChanged tells a listener whenever consent or privacy
 * state moves.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRefreshCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.function.Consumer;

/**
 * Banner ad controller for trial sessions.
 */
public final class TrialAdsController implements CustomerAds.Controller {
  private static final TrialAdsInitialization INITIALIZATION =
      new TrialAdsInitialization();

  private final Activity activity;
  /**
   * Holds consent tokens and flags. Its generation counts separately from this class's own
   * generation.
   */
  private final TrialAdsConsentLifecycle consentState;
  private ConsentInformation consent;
  /**
   * Read only by privacyRequired; while it is null, no privacy options are reported as required.
   */
  private ConsentInformation privacyConsent;
  private FrameLayout slot;
  private AdView view;
  /**
   * Never null: close and a null listener both put a no-op here, so run() needs no check.
   */
  private Runnable privacyChanged;
  /**
   * Bumped by every destroyAd. Ad callbacks capture it and ignore their result once it has moved.
   */
  private int generation;
  /**
   * Set on an initialization, load, refresh or form failure. Cleared when foreground or online
   * turns true, or when the consent context is left.
   */
  private boolean failed;
  private boolean loading;
  private boolean privacyBusy;
  /**
   * Volatile, so callbacks running on other threads read the latest writes from state, obscured
   * and close.
   */
  private volatile boolean trial;
  private volatile boolean foreground;
  private volatile boolean online;
  private volatile boolean unlocked;
  private volatile boolean startup;
  private volatile boolean content;
  private volatile boolean closed;
  private volatile boolean obscured;

  public TrialAdsController(Activity activity) {
    consentState = new TrialAdsConsentLifecycle();
    privacyChanged = () -> {
    };
    this.activity = activity;
  }

  /**
   * The ad conditions without the obscured and privacy-form checks. Also false while
   * WebsiteEarlyAccess.enabled() is true or the activity is finishing or destroyed.
   */
  private boolean consentContext() {
    return !WebsiteEarlyAccess.enabled() && TrialAdsPolicy.eligible(
        trial,
        foreground,
        online,
        unlocked,
        startup,
        content,
        slot != null,
        closed) && !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * Safe to call repeatedly. The generation is bumped first so any pending callback is invalid
   * before the view goes. The slot is hidden and emptied but stays attached. A runtime or linkage
   * error from destroy is swallowed after view has already been cleared.
   */
  private void destroyAd() {
    generation += 1;
    loading = false;
    if (slot != null) {
      slot.setVisibility(View.GONE);
      slot.removeAllViews();
    }
    AdView oldView = view;
    view = null;
    if (oldView != null) {
      try {
        oldView.destroy();
      } catch (RuntimeException | LinkageError ignored) {
      }
    }
  }

  /**
   * Rounds dp to pixels. For example, 50 at density 2.75 is 137.5, which rounds to 138.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Adds the two temporary blockers: an obscuring overlay and an open privacy form.
   */
  private boolean eligible() {
    return consentContext() && !obscured && !privacyBusy;
  }

  /**
   * Runs on the UI thread. The outcome is dropped if the controller closed, a teardown happened
   * since the token was taken, the slot was replaced, or conditions changed. DEFERRED reconciles,
   * READY loads only if consent allows requests, and anything else marks a failure and tears down.
   */
  private void onInitialized(
      int token,
      FrameLayout target,
      TrialAdsInitialization.Outcome outcome) {
    activity.runOnUiThread(() -> {
      if (closed || token != generation || target != slot || !eligible()) {
        return;
      }
      loading = false;
      if (outcome == TrialAdsInitialization.Outcome.DEFERRED) {
        reconcile();
      } else if (outcome == TrialAdsInitialization.Outcome.READY
          && consent != null && consent.canRequestAds()) {
        load(target);
      } else {
        failed = true;
        destroyAd();
      }
    });
  }

  /**
   * A token from a context that has since been left is ignored. Otherwise the update is recorded
   * and the listener runs before reconcile.
   */
  private void onConsentUpdated(int token) {
    if (closed || !consentState.accepts(token)) {
      return;
    }
    consentState.updated = true;
    privacyChanged.run();
    reconcile();
  }

  /**
   * A stale token is ignored. Otherwise the ad is marked failed and torn down, and the listener is
   * told.
   */
  private void onFormFailed(int token, FormError ignored) {
    if (closed || !consentState.accepts(token)) {
      return;
    }
    failed = true;
    destroyAd();
    privacyChanged.run();
  }

  /**
   * finishForm both checks the token and records whether the form succeeded. On error the ad is
   * torn down; on success the listener runs and then reconcile.
   */
  private void onFormFinished(int token, FormError error) {
    if (closed || !consentState.finishForm(token, error == null)) {
      return;
    }
    if (error != null) {
      failed = true;
      destroyAd();
      privacyChanged.run();
    } else {
      privacyChanged.run();
      reconcile();
    }
  }

  private boolean canLoad() {
    return eligible() && consent != null && consent.canRequestAds();
  }

  private void initializeAds(Consumer<Boolean> setReady)
      throws InterruptedException {
    MobileAds.initialize(
        activity.getApplicationContext(),
        new InitializationConfig.Builder(TrialAdsTestConfig.APP_ID).build(),
        status -> setReady.accept(true));
  }

  private static void startThread(Runnable work) {
    new Thread(work, "STROL-test-ads-init").start();
  }

  /**
   * Conditions are checked again because this can run from a posted or background callback. The
   * view is stored and added before loadAd so that callbacks can compare against it. The slot
   * stays GONE until onAdLoaded shows it.
   */
  private void load(FrameLayout target) {
    try {
      if (!eligible() || consent == null || !consent.canRequestAds()) {
        return;
      }
      // Captured so a callback can detect any destroyAd that happened in between.
      int token = generation;
      AdView candidate = new AdView(activity);
      view = candidate;
      loading = true;
      // Sized 320 by 50 dp to match AdSize.BANNER, centred in the 50 dp slot.
      target.addView(candidate, new FrameLayout.LayoutParams(dp(320), dp(50), Gravity.CENTER));
      candidate.loadAd(
          new BannerAdRequest.Builder(TrialAdsTestConfig.BANNER_ID, AdSize.BANNER).build(),
          new AdLoadCallback<BannerAd>() {
            @Override
            public void onAdLoaded(BannerAd ad) {
              activity.runOnUiThread(() -> {
                // A late ad for a replaced view, or for conditions that no longer hold, is
                // destroyed instead of shown.
                if (closed || token != generation || candidate != view || !eligible()) {
                  candidate.destroy();
                  return;
                }
                loading = false;
                ad.setBannerAdRefreshCallback(new BannerAdRefreshCallback() {
                  @Override
                  public void onAdRefreshed() {
                  }

                  @Override
                  public void onAdFailedToRefresh(LoadAdError ignored) {
                    activity.runOnUiThread(() -> {
                      // The teardown happens only if this view is still the current one. A refresh
                      // failure from an old view changes nothing.
                      if (token == generation && candidate == view) {
                        failed = true;
                        destroyAd();
                      }
                    });
                  }
                });
                target.setVisibility(View.VISIBLE);
              });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError ignored) {
              activity.runOnUiThread(() -> {
                if (token == generation && candidate == view) {
                  failed = true;
                  destroyAd();
                }
              });
            }
          });
    } catch (RuntimeException | LinkageError ignored) {
      // An SDK exception or a missing class at load time ends in failure and teardown instead of
      // reaching the caller.
      failed = true;
      destroyAd();
    }
  }

  /**
   * Evaluates eligibility and tears down the current ad. A runtime or linkage error here is
   * recorded as a failure, and teardown runs again.
   */
  private void reconcile() {
    try {
      eligible();
      destroyAd();
    } catch (RuntimeException | LinkageError ignored) {
      failed = true;
      destroyAd();
    }
  }

  @Override
  public void state(
      boolean trial,
      boolean foreground,
      boolean online,
      boolean unlocked,
      boolean startup,
      boolean content) {
    // Worked out before the fields are overwritten, so it detects foreground or online changing
    // from false to true.
    boolean returned = (!this.foreground && foreground) || (!this.online && online);
    this.trial = trial;
    this.foreground = foreground;
    this.online = online;
    this.unlocked = unlocked;
    this.startup = startup;
    this.content = content;
    // Comparing this after context() shows whether the context was left by this call. Only then
    // are consent and failure cleared and the listener told.
    int previousGeneration = consentState.generation;
    consentState.context(consentContext());
    if (!consentState.contextAllowed) {
      destroyAd();
      if (previousGeneration != consentState.generation) {
        consent = null;
        failed = false;
        privacyChanged.run();
      }
      return;
    }
    if (returned) {
      failed = false;
    }
    reconcile();
  }

  @Override
  public void obscured(boolean value) {
    obscured = value;
    if (obscured) {
      destroyAd();
    }
  }

  @Override
  public void close() {
    closed = true;
    consentState.context(false);
    privacyChanged = () -> {
    };
    destroyAd();
    consent = null;
    privacyConsent = null;
    if (slot != null && slot.getParent() instanceof LinearLayout) {
      ((LinearLayout) slot.getParent()).removeView(slot);
    }
    slot = null;
  }

  @Override
  public void screen(LinearLayout dashboard) {
    destroyAd();
    if (slot != null && slot.getParent() instanceof LinearLayout) {
      ((LinearLayout) slot.getParent()).removeView(slot);
    }
    slot = null;
    if (dashboard == null || closed) {
      return;
    }
    slot = new FrameLayout(activity);
    slot.setVisibility(View.GONE);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
    params.topMargin = dp(8);
    params.bottomMargin = dp(8);
    dashboard.addView(slot, params);
    FrameLayout expected = slot;
    dashboard.post(() -> {
      if (slot != expected) {
        return;
      }
      reconcile();
    });
  }

  @Override
  public boolean privacyRequired() {
    try {
      return !WebsiteEarlyAccess.enabled() && !closed && privacyConsent != null
          && privacyConsent.getPrivacyOptionsRequirementStatus()
              == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    } catch (RuntimeException | LinkageError ignored) {
      return false;
    }
  }

  @Override
  public void privacy() {
    if (!foreground || !unlocked || !startup || !privacyRequired()) {
      return;
    }
    destroyAd();
    privacyBusy = true;
    try {
      UserMessagingPlatform.showPrivacyOptionsForm(activity, error -> {
        if (closed) {
          return;
        }
        privacyBusy = false;
        privacyChanged.run();
        if (error != null) {
          failed = true;
        }
        reconcile();
      });
    } catch (RuntimeException | LinkageError ignored) {
      // If the form cannot be shown, the busy flag is cleared so it does not hold eligible false.
      privacyBusy = false;
      failed = true;
      destroyAd();
    }
  }

  @Override
  public void privacyListener(Runnable listener) {
    privacyChanged = listener == null ? () -> {
    } : listener;
  }
}
