package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The guided tour on a first run with a new store, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {
    @Test
    public void tourFollowsTheStoreSetupSurvivesRecreateAndSkips() {
        Run.account();
        ActivityController<MainActivity> controller = Run.launch();
        MainActivity first = controller.get();
        Run.click(first, "Continue with Google");
        Run.until(() -> Run.find(first, "Continue to create store") != null && Run.find(first, "Create your store") != null);
        Run.click(first, "Continue to create store");
        Run.until(() -> "home".equals(first.page) && !new Sync(first).busy());
        Run.startTrial(first);
        // Creating the store moved the tour on to the business profile, which Next opens.
        Run.until(() -> Run.find(first, "Choose your store's currency") != null);
        Run.click(first, "Next");
        Run.until(() -> "customize".equals(first.page));
        Run.click(first, "Save");
        Run.until(() -> "home".equals(first.page));
        // A recreate keeps the step, and the unlocked session with it.
        MainActivity again = controller.recreate().get();
        Run.until(() -> "home".equals(again.page) && again.store != null);
        Run.click(again, "Inventory");
        Run.until(() -> Run.find(again, "Type the product's name.") != null);
        Run.click(again, "Skip");
        Run.until(() -> Run.find(again, "Type the product's name.") == null);
        again.home();
        again.inventory.inventory();
        Run.until(() -> "inventory".equals(again.page));
        assertNull(Run.find(again, "Type the product's name."));
    }
}
