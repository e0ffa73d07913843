/*
 * Builds parallel code and label lists for a currency picker, so the same index addresses both.
 * Index 0 is an empty code labelled "Not set". It is followed by every JDK currency with two
 * fraction digits, sorted by code through the `TreeMap`.
 */
package com.valbelix.inventoryworkspace;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class CurrencyOptions {
    public final List<String> codes = new ArrayList<>();
    public final List<String> labels = new ArrayList<>();

    /**
     * `existingCode` must be non-null, since `isEmpty` is called on it.
     */
    public CurrencyOptions(String existingCode) {
        codes.add("");
        labels.add("Not set");
        TreeMap<String, String> available = new TreeMap<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            // Exclude currencies that require different minor-unit arithmetic.
            if (currency.getDefaultFractionDigits() == 2) {
                available.put(currency.getCurrencyCode(), currency.getDisplayName(Locale.ENGLISH));
            }
        }
        // Keeps a stored code selectable even when it is not in the two-digit set, under a generic
        // label.
        if (!existingCode.isEmpty() && !available.containsKey(existingCode)) {
            available.put(existingCode, "Existing currency");
        }
        for (Map.Entry<String, String> entry : available.entrySet()) {
            codes.add(entry.getKey());
            labels.add(entry.getKey() + " — " + entry.getValue());
        }
    }

    /**
     * An unknown or null code gives an `indexOf` of -1, which maps to 0, "Not set".
     */
    public int selection(String code) {
        return Math.max(0, codes.indexOf(code));
    }
}
