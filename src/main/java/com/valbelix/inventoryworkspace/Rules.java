/*
 * Shared static helpers with no state: access checks, parsing decimal input into scaled longs
 * bounded by MAX, trimmed text limits, stock arithmetic, service-origin normalisation, token
 * hashing and the mapping of record kinds to sections.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class Rules {
    public static final String[] SECTIONS = {"inventory", "prices", "orders", "bookings", "services", "delivery", "activity", "settings"};
    public static final String[] FIELD_TYPES = {"text", "number", "amount", "date", "choice", "checkbox"};
    /**
     * Upper bound for scaled values, stock and amounts here and in SalesPolicy; it is far enough
     * below Long.MAX_VALUE that adding two in-range values cannot overflow.
     */
    public static final long MAX = 9_000_000_000_000L;

    private Rules() {}

    public static boolean can(String access, boolean write) {
        // "edit" grants read and write, "view" grants only read, and any other value grants
        // nothing.
        return "edit".equals(access) || !write && "view".equals(access);
    }

    public static long scaled(String raw, int decimals, boolean allowNegative) {
        try {
            String value = text(raw, 30, true);
            // Only plain digits with an optional fraction pass, so a leading plus, an exponent,
            // ".5" or "5." fail.
            String pattern = allowNegative
                ? "-?[0-9]+(?:\\.[0-9]+)?"
                : "[0-9]+(?:\\.[0-9]+)?";
            if (!value.matches(pattern)) throw new Exception();
            // UNNECESSARY throws when the input has more fraction digits than decimals: with
            // decimals 2, "12.5" becomes 1250 and "1.234" is rejected.
            BigDecimal exact = new BigDecimal(value).setScale(decimals,
                RoundingMode.UNNECESSARY);
            long scaled = exact.movePointRight(decimals).longValueExact();
            // Long.MIN_VALUE is tested separately because Math.abs of it stays negative and would
            // pass the MAX test.
            if (Math.abs(scaled) > MAX || scaled == Long.MIN_VALUE
                    || !allowNegative && scaled < 0) throw new Exception();
            return scaled;
        } catch (Exception error) {
            // Every failure, from the text check, regex, scaling or range, is reported with this
            // same message.
            throw new IllegalArgumentException("Use a valid " + (allowNegative ? "" : "nonnegative ")
                + "number with up to " + decimals + " decimal places.");
        }
    }

    public static String display(long scaled, int decimals) {
        // Inverse of scaled without trailing zeros: 1250 with 2 decimals shows "12.5", and 1200
        // shows "12".
        return BigDecimal.valueOf(scaled, decimals).stripTrailingZeros().toPlainString();
    }

    public static String text(String raw, int limit, boolean required) {
        // Null counts as empty, and the limit applies to the trimmed length in UTF-16 chars.
        String value = raw == null ? "" : raw.trim();
        if ((required && value.isEmpty()) || value.length() > limit)
            throw new IllegalArgumentException("Enter " + (required ? "1–" : "up to ")
                + limit + " characters.");
        return value;
    }

    public static long stock(long current, long movement) {
        // Both inputs are bounded first, so addExact cannot overflow and only the result range is
        // left to check; current 5 with movement -7 gives -2 and is rejected.
        if (current < 0 || current > MAX || movement > MAX || movement < -MAX)
            throw new IllegalArgumentException("Quantity is outside the supported range.");
        long result = Math.addExact(current, movement);
        if (result < 0 || result > MAX)
            throw new IllegalArgumentException("Stock cannot become negative or exceed the limit.");
        return result;
    }

    public static String endpoint(String raw) {
        String value = raw.trim();
        // A blank value yields an empty string rather than an error.
        if (value.isEmpty()) return "";
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getPort() != -1
                    || !uri.getHost().contains(".") || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !(uri.getPath().isEmpty() || "/".equals(uri.getPath())))
                throw new Exception();
            // Keeps only the lowercased host, so a trailing slash is dropped and the same origin
            // written in different letter case gives one value.
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT);
        } catch (Exception error) {
            throw new IllegalArgumentException("Use a canonical HTTPS service origin, without a path, port or credentials.");
        }
    }

    public static String hash(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            // Lowercase hex with two digits per byte, giving 64 characters for SHA-256.
            for (byte part : digest) value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return value.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static boolean preserveLocal(String state) {
        return "pending".equals(state) || "conflict".equals(state) || "rejected".equals(state);
    }

    public static String section(String kind) {
        switch (kind) {
            case "product": case "category": case "field": return "inventory";
            case "order": return "orders";
            case "booking": return "bookings";
            case "service": return "services";
            case "delivery": return "delivery";
            // Any kind not listed falls under settings.
            default: return "settings";
        }
    }
}
