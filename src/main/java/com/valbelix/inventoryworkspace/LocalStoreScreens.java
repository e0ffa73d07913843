package com.valbelix.inventoryworkspace;

import android.content.Intent;
import android.widget.LinearLayout;

/** On-device stores, and copying a local store to the server. */
final class LocalStoreScreens {
    private final MainActivity activity;

    LocalStoreScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {}
}
