/*
 * Formats numeric values as text with comma thousands separators, and finds those commas again for
 * styling; each formatter first builds a plain digit string and then passes it through decimal.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NumberText {
    /**
     * Matches a number with at least one three-digit comma group, an optional sign and an optional
     * fraction, and not touching letters, digits, underscores or hyphens; 1,234.5 matches, while
     * 12,34 and a1,234 do not.
     */
    private static final Pattern GROUPED =
        Pattern.compile("(?<![\\p{L}\\p{N}_-])[-+]?\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?(?![\\p{L}\\p{N}_-])");

    private NumberText() {
    }

    /**
     * Null and anything that is not a plain, optionally signed decimal come back unchanged. A
     * comma goes before every integer digit except the first whose distance from the point is a
     * multiple of three; e.g. -1234567.5 gives -1,234,567.5.
     */
    public static String decimal(String plain) {
        if (plain == null || !plain.matches("[-+]?\\d+(?:\\.\\d+)?")) return plain;
        int prefix = plain.startsWith("-") || plain.startsWith("+") ? 1 : 0;
        int fraction = plain.indexOf('.');
        if (fraction < 0) fraction = plain.length();
        StringBuilder text = new StringBuilder(plain.substring(0, prefix));
        for (int index = prefix; index < fraction; index++) {
            if (index > prefix && (fraction - index) % 3 == 0) text.append(',');
            text.append(plain.charAt(index));
        }
        text.append(plain.substring(fraction));
        return text.toString();
    }

    public static String integer(long value) {
        return decimal(Long.toString(value));
    }

    /**
     * Numbers go through BigDecimal.toPlainString, so a Double 1.0E7 prints as 10000000 before
     * grouping; other values use String.valueOf.
     */
    public static String field(Object value) {
        return decimal(value instanceof Number
            ? new BigDecimal(value.toString()).toPlainString()
            : String.valueOf(value));
    }

    public static String scaled(long value, int decimals) {
        return decimal(Rules.display(value, decimals));
    }

    /**
     * Cents get two decimals, so 123456 becomes 1,234.56.
     */
    public static String money(BigInteger cents) {
        return decimal(new BigDecimal(cents, 2).toPlainString());
    }

    /**
     * The integer from SalesPolicy.integer is read as thousandths and trailing zeros are stripped;
     * e.g. 1500 gives 1.5.
     */
    public static String quantity(Object value) {
        return decimal(new BigDecimal(SalesPolicy.integer(value), 3)
            .stripTrailingZeros().toPlainString());
    }

    /**
     * Collects the index of every comma inside each grouped-number match, in order of position.
     */
    public static int[] groupingCommas(String value) {
        List<Integer> found = new ArrayList<>();
        Matcher number = GROUPED.matcher(value);
        while (number.find()) {
            for (int index = number.start(); index < number.end(); index++) {
                if (value.charAt(index) == ',') found.add(index);
            }
        }
        int[] result = new int[found.size()];
        for (int index = 0; index < result.length; index++) result[index] = found.get(index);
        return result;
    }
}
