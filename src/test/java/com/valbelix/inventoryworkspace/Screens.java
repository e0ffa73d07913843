package com.valbelix.inventoryworkspace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: finds views on a screen by the text they show. */
final class Screens {
    private Screens() {}

    /** The first TextView (buttons included) under root whose text contains text, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
