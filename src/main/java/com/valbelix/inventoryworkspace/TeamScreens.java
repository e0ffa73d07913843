package com.valbelix.inventoryworkspace;

import android.content.Intent;
import android.widget.LinearLayout;

/** Activity history and notes, staff invitations and local team members. */
final class TeamScreens {
    private final MainActivity activity;

    TeamScreens(MainActivity activity) { this.activity = activity; }

    /** Adds this part's controls to the open store's Home page. */
    void menu(LinearLayout home) {}
}
