/*
 * Shows numbers in text views with their grouping commas shrunk to 88% size and tinted slightly
 * toward white; an EditText just gets the plain string.
 */
package com.valbelix.inventoryworkspace;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.EditText;
import android.widget.TextView;

public final class NumberLabels {
    private NumberLabels() {
    }

    public static void set(TextView view, String value) {
        if (view instanceof EditText) view.setText(value);
        else view.setText(subtle(value, view.getCurrentTextColor()));
    }

    public static CharSequence subtle(String value, int textColor) {
        int[] commas = NumberText.groupingCommas(value);
        // Text with no grouped number is returned unchanged as a plain String.
        if (commas.length == 0) return value;
        SpannableString text = new SpannableString(value);
        int red = textColor >> 16 & 255;
        int green = textColor >> 8 & 255;
        int blue = textColor & 255;
        // Each channel moves 6% of the way toward 255 and alpha is kept; e.g. red 100 becomes 100
        // + (int)(155 × 0.06) = 109.
        int color = (textColor & 0xff000000)
            | (red + (int) ((255 - red) * 0.06f)) << 16
            | (green + (int) ((255 - green) * 0.06f)) << 8
            | blue + (int) ((255 - blue) * 0.06f);
        for (int comma : commas) {
            text.setSpan(new RelativeSizeSpan(0.88f), comma, comma + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(color), comma, comma + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
