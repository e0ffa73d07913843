/*
 * Loads GoogleCredentialUi by reflection through its Activity constructor, so a build without that
 * class fails in create with IllegalStateException. choose, clear and cancel are then called on
 * the returned instance.
 */
package com.valbelix.inventoryworkspace;

import android.app.Activity;
import android.os.CancellationSignal;

public interface NativeGoogleUi {
    static NativeGoogleUi create(Activity activity) {
        try {
            Class<?> type = Class.forName("com.valbelix.inventoryworkspace.GoogleCredentialUi");
            return (NativeGoogleUi) type.getConstructor(Activity.class).newInstance(activity);
        } catch (Exception error) {
            throw new IllegalStateException("Native Google sign-in is unavailable in this build.");
        }
    }

    void choose(String clientId, String nonce, NativeGoogleLink.Selection completion);

    void clear(CancellationSignal signal, NativeGoogleCleanup.Completion completion);

    void cancel();
}
