/*
 * Recursive depth-first walks over a view tree in child order. first, exact and find each return
 * the earliest match in layout order and stop there. texts concatenates every TextView's text for
 * failure messages.
 */
package com.valbelix.inventoryworkspace;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper: finds views on a screen by the text they show. */
final class Screens {
    private Screens() {}

    /** Every text under root, for failure messages. */
    static String texts(View root) {
        // Each text is followed by " | ", so a screen with two texts gives "Home | Sync | ".
        if (root instanceof TextView) return ((TextView) root).getText() + " | ";
        StringBuilder all = new StringBuilder();
        if (root instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++)
                all.append(texts(((ViewGroup) root).getChildAt(index)));
        return all.toString();
    }

    /** The first view of the given type under root, or null. */
    static <T extends View> T first(View root, Class<T> type) {
        // The root itself is checked before its children.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = first(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first TextView under root whose whole text is text, or null. */
    static TextView exact(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = exact(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first TextView (buttons included) under root whose text contains text, or null. */
    static TextView find(View root, String text) {
        // A substring match, so "Sync" also finds a view showing "Sync now". Buttons extend
        // TextView and match too.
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
