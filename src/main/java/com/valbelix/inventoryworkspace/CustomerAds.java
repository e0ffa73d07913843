/*
 * Supplies an ad `Controller`, created by reflection from a same-package class when one is
 * present, and a no-op implementation otherwise. `create` and `rehearsalAvailable` both return
 * inert results when early access is enabled and on any reflection or linkage failure, so the app
 * runs whether or not those classes exist.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.widget.LinearLayout;

public final class CustomerAds {
    public interface Controller {
        boolean privacyRequired(); void privacy(); void privacyListener(Runnable listener);
        void state(boolean startAllowed, boolean restartAllowed, boolean wide, boolean compact,
            boolean landscape, boolean busy);
        void screen(LinearLayout area); void obscured(boolean obscured); void close();
    }
    public static final boolean SDK_AVAILABLE = true;
    /**
     * Inert controller: reports no privacy requirement and ignores every other call.
     */
    private static final Controller NONE = new Controller() {
        @Override public boolean privacyRequired() { return false; }
        @Override public void privacy() { /* no SDK */ }
        @Override public void privacyListener(Runnable listener) { /* no SDK */ }
        @Override public void state(boolean start, boolean restart, boolean wide,
                                    boolean compact, boolean landscape, boolean busy) { /* no SDK */ }
        @Override public void screen(LinearLayout area) { /* no SDK */ }
        @Override public void obscured(boolean obscured) { /* no SDK */ }
        @Override public void close() { /* no SDK */ }
    };
    private CustomerAds() {}
    public static Controller create(Activity activity) {
        // Early Access builds never load the ad controller; otherwise it is resolved by reflection.
        if (WebsiteEarlyAccess.enabled()) return NONE;
        try {
            // The class must expose a public constructor taking an `Activity`.
            return (Controller) Class.forName("com.valbelix.inventoryworkspace.TrialAdsController")
                .getConstructor(Activity.class).newInstance(activity);
        } catch (ReflectiveOperationException | LinkageError ignored) { return NONE; }
    }

    public static boolean rehearsalAvailable() {
        if (WebsiteEarlyAccess.enabled()) return false;
        try {
            // Reads a public static boolean field, hence the null receiver.
            return Class.forName("com.valbelix.inventoryworkspace.TrialAdsRuntimeConfig")
                .getField("REHEARSAL_ENABLED").getBoolean(null);
        } catch (ReflectiveOperationException | LinkageError ignored) { return false; }
    }

    public interface JSONObjectView { boolean trial(); }
    /**
     * A null projection counts as not a trial.
     */
    public static boolean trial(JSONObjectView projection) {
        return projection != null && projection.trial();
    }
}
