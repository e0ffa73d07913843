package com.valbelix.inventoryworkspace;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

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
        // From here each card shows in the dialog that holds its control, and the tour moves on by typing and tapping.
        Run.click(again, "Add product");
        card("Type the product's name.");
        Run.type("Name", "Tea");
        card("Choose how the product is counted.");
        Run.type("Unit", "box");
        card("Enter the product's price.");
        Run.type("Regular price", "12.50");
        card("Save the product.");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Run.until(() -> Run.find(again, "Open the product's stock.") != null);
        assertNotNull(Run.find(again, "Regular price: PHP 12.50"));
        Run.click(again, "Adjust stock");
        card("Type how many you have.");
        // A cancelled dialog steps the tour back: the stock change to its opening, its review to the quantity.
        Run.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        Run.until(() -> Run.find(again, "Open the product's stock.") != null);
        Run.click(again, "Adjust stock");
        Run.type("Reason", "Count");
        Run.type("Quantity (negative removes)", "10");
        card("Review the stock change.");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        card("Apply the stock change.");
        Run.dialogButton(AlertDialog.BUTTON_NEGATIVE);
        card("Type how many you have.");
        Run.type("Quantity (negative removes)", "12");
        card("Review the stock change.");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        card("Tea: 0 → 12 box");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Run.until(() -> Run.find(again, "Stock: 12") != null);
        again.home();
        Run.until(() -> Run.find(again, "Open a product to add it to the cart.") != null);
        // The cart page is where products are opened for the cart: the card stays there, and Next keeps it there.
        Run.click(again, "Cart");
        Run.until(() -> "cart".equals(again.page) && Run.find(again, "Open a product to add it to the cart.") != null);
        Run.click(again, "Next");
        Run.until(() -> "cart".equals(again.page) && Run.find(again, "Open a product to add it to the cart.") != null);
        Run.click(again, "+ Tea");
        card("Type how many to sell.");
        Run.type("Quantity", "2");
        card("Add the line to the cart.");
        Run.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Run.until(() -> Run.dialog() == null && Run.find(again, "Review the cart.") != null && Run.find(again, "Tea · 2 box") != null);
        Run.click(again, "Skip");
        Run.until(() -> Run.find(again, "Review the cart.") == null);
        again.home();
        Run.until(() -> "home".equals(again.page));
        assertNull(Run.find(again, "Review the cart."));
    }

    /** Waits for text in the dialog on top, where the tour's card shows over the dialog's control. */
    private static void card(String text) {
        Run.until(() -> Run.dialog() != null && Screens.find(Run.dialog().getWindow().getDecorView(), text) != null);
    }
}
