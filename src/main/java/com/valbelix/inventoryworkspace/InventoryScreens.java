package com.valbelix.inventoryworkspace;

import android.content.Intent;
import android.widget.LinearLayout;

/** The store's inventory: products, photos, prices, stock, categories, fields, product order, Home cards and business profile. */
final class InventoryScreens {
    private final MainActivity activity;

    InventoryScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {}

    /** Answers the activity results this part started; false for any other. */
    boolean result(int request, int result, Intent data) { return false; }
}
