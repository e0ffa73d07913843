package com.valbelix.inventoryworkspace;

import android.content.Intent;
import android.widget.LinearLayout;

/** Sales and loss reports and sales invoices, printed and shared as PDF. */
final class ReportScreens {
    private final MainActivity activity;

    ReportScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {}
}
