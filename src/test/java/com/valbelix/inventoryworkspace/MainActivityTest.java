/*
 * Checks the manifest wiring: Robolectric creates TrialAdsApplication, and the package's launcher
 * intent resolves to MainActivity. Set up with that intent, MainActivity shows the Google sign-in
 * button.
 */
package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensWelcomeWithGoogleSignIn() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(TrialAdsApplication.class, context.getClass());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Building with the launcher intent, not a bare one, opens the screen as the launcher
        // would.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(Screens.find(activity.getWindow().getDecorView(), "Continue with Google"));
    }
}
