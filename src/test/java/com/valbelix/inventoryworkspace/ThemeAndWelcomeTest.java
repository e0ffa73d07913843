package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The welcome screen's links, the theme and the trial ads, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ThemeAndWelcomeTest {
    @Test
    public void welcomeLinksOpenTheServicePages() {
        MainActivity activity = Run.launch().get();
        String[][] links = { { "Terms of Service", "/terms" }, { "Privacy Policy", "/privacy" },
                { "Help & account data requests", "/help" } };
        for (String[] link : links) {
            Run.click(activity, link[0]);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://api.service.example" + link[1], opened.getDataString());
        }
    }

    @Test
    public void chosenThemeIsSavedAndColoursTheScreens() {
        MainActivity activity = Run.owner();
        Run.click(activity, "Settings");
        Run.click(activity, "Dark");
        Run.click(activity, "Black & Gold");
        Run.click(activity, "Back");
        View page = Screens.first(activity.getWindow().getDecorView(), android.widget.ScrollView.class);
        assertEquals(CustomerTheme.normal(0xFFFFFFFF, true, CustomerTheme.GOLD),
                ((ColorDrawable) page.getBackground()).getColor());
        assertEquals(CustomerTheme.DARK, activity.getSharedPreferences("theme", Context.MODE_PRIVATE).getString("mode", ""));
    }

    @Test
    public void earlyAccessBuildShowsNoTrialAds() {
        MainActivity activity = Run.trialOwner();
        assertNull(Screens.first(activity.getWindow().getDecorView(), AdView.class));
    }
}
