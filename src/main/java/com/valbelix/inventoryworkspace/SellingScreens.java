package com.valbelix.inventoryworkspace;

import android.content.Intent;
import android.widget.LinearLayout;

/** Selling: cart and checkout, single sales and undo, customer orders, losses and sales invoices. */
final class SellingScreens {
    private final MainActivity activity;

    SellingScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {}

    /** The order-line dialog's check of the typed quantity and chosen price (OrderLineDialogRunnable). */
    void orderLine(String label, android.widget.TextView summary, java.util.function.Supplier valueSupplier,
            android.widget.EditText input, android.widget.TextView total, org.json.JSONObject item,
            android.widget.Button[] buttons) {}
}
