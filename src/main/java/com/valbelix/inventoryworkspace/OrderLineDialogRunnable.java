/*
 * Defers a call to the activity's orderLine with the eight values captured at construction. Only
 * references are stored, so the views, JSON object and button array passed are the live shared
 * ones. Each run repeats the same call.
 */
package com.valbelix.inventoryworkspace;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Holds the arguments captured at construction and passes them to orderLine when run.
 */
public final class OrderLineDialogRunnable implements Runnable {
    public final MainActivity activity;
    public final String label;
    public final TextView summary;
    /**
     * A raw Supplier, handed on unchanged.
     */
    public final Supplier priceKind;
    public final EditText input;
    public final TextView total;
    public final JSONObject item;
    public final Button[] buttons;

    public OrderLineDialogRunnable(MainActivity activity, String label, TextView summary, Supplier priceKind, EditText input, TextView total, JSONObject item, Button[] buttons) {
        this.activity = activity;
        this.label = label;
        this.summary = summary;
        this.priceKind = priceKind;
        this.input = input;
        this.total = total;
        this.item = item;
        this.buttons = buttons;
    }

    @Override
    public final void run() {
        activity.orderLine(label, summary, priceKind, input, total, item, buttons);
    }
}
