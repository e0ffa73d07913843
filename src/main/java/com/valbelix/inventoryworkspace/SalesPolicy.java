/*
 * Checks sale and undo events and does their integer arithmetic. Quantities are whole thousandths
 * of a unit held as longs from 1 to Rules.MAX. Prices are whole, nonnegative minor currency units
 * that must come paired with a three-letter uppercase currency code, or be absent together with
 * it. validate applies these rules plus id, kind, date and zone checks, adding server time and
 * sequence checks when asked. SalesInvoice uses value and integer to price lines exactly.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;

/** Validation and arithmetic for sale events. */
public final class SalesPolicy {
    private SalesPolicy() {}

    public static void copyMoney(JSONObject source, JSONObject target) {
        // A missing source, or either field missing, clears both, so the target never holds half a
        // price pair; the result is then validated as a whole.
        if (source == null || source.isNull("amount_minor")
                || source.isNull("currency")) {
            Json.put(target, "amount_minor", JSONObject.NULL);
            Json.put(target, "currency", JSONObject.NULL);
        } else {
            Json.put(target, "amount_minor", source.opt("amount_minor"));
            Json.put(target, "currency", source.optString("currency"));
        }
        validateMoney(target);
    }

    public static long signed(JSONObject sale) {
        long quantity = quantity(sale.opt("quantity_milli"));
        // An undo subtracts its quantity, so a sale of 1500 plus its undo of 1500 nets 0.
        return "undo".equals(sale.optString("kind")) ? -quantity : quantity;
    }

    public static String zone(JSONObject state) {
        String saved = state == null ? "" : state.optString("time_zone");
        // An absent or empty saved zone falls back to Asia/Manila; an unknown id is rejected, and
        // otherwise the id ZoneId parsed is returned.
        String zone = saved.isEmpty() ? "Asia/Manila" : saved;
        try { return ZoneId.of(zone).getId(); }
        catch (Exception error) {
            throw new IllegalArgumentException("Invalid business time zone.");
        }
    }

    public static String day(String client, String zone) {
        // The calendar date of that instant in the zone, in ISO yyyy-MM-dd form.
        return Instant.parse(client).atZone(ZoneId.of(zone))
            .toLocalDate().toString();
    }

    public static String today(String zone) {
        return day(Instant.now().toString(), zone);
    }

    public static boolean accepted(String state) {
        return "confirmed".equals(state) || "local only".equals(state);
    }

    public static boolean counted(String state) {
        // Pending sales count toward totals even though they are not accepted yet.
        return accepted(state) || "pending".equals(state);
    }

    public static boolean validQuantity(Object raw) {
        try { quantity(raw); return true; }
        catch (IllegalArgumentException error) { return false; }
    }

    public static long quantity(Object raw) {
        // Only JSON numbers are accepted, so a quantity sent as a string fails here.
        if (!(raw instanceof Number))
            throw new IllegalArgumentException("Enter a positive quantity.");
        try {
            // The value is already in thousandths, so any nonzero fraction means more than three
            // decimal places and makes longValueExact throw.
            long milli = new BigDecimal(raw.toString()).longValueExact();
            if (milli < 1 || milli > Rules.MAX)
                throw new IllegalArgumentException("Quantity outside supported range.");
            return milli;
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException(
                "Quantity must use at most three decimal places.");
        }
    }

    public static String displayQuantity(Object milli) {
        return NumberText.quantity(milli);
    }

    public static BigInteger value(BigInteger unitMinor, BigInteger milli) {
        // Rounds half up to a whole minor unit: 333 at 1500 milli is 499.5 and becomes 500.
        return new BigDecimal(unitMinor.multiply(milli))
            .divide(BigDecimal.valueOf(1000), 0, RoundingMode.HALF_UP)
            .toBigIntegerExact();
    }

    public static BigInteger integer(Object amount) {
        // Going through the decimal string means a number with a fraction throws
        // ArithmeticException instead of being truncated.
        return new BigDecimal(String.valueOf(amount)).toBigIntegerExact();
    }

    public static void validate(JSONObject event, boolean server) {
        if (event == null || event.optString("id").isEmpty()
                || event.optString("product_id").isEmpty()
                || event.optString("sale_id").isEmpty()
                || !"sale".equals(event.optString("kind"))
                        && !"undo".equals(event.optString("kind"))
                || !validQuantity(event.opt("quantity_milli")))
            throw new IllegalArgumentException(
                "Invalid sale event; history cursor retained.");
        // A sale event's id must equal its sale_id; undo events are not held to this.
        if ("sale".equals(event.optString("kind"))
                && !event.optString("id").equals(event.optString("sale_id")))
            throw new IllegalArgumentException("Invalid sale reference.");
        validateMoney(event);
        // These parsers throw java.time exceptions, not IllegalArgumentException, on a malformed
        // date, zone or time.
        LocalDate.parse(event.optString("business_date"));
        ZoneId.of(event.optString("time_zone"));
        Instant.parse(event.optString("client_time"));
        if (server) {
            Object time = event.opt("server_time");
            // The server time must be a whole number of epoch seconds; 12.5 fails the comparison
            // of its double and long values.
            if (!(time instanceof Number)
                    || ((Number) time).doubleValue()
                        != ((Number) time).longValue()) {
                throw new IllegalArgumentException("Invalid sale server time.");
            }
            // Throws DateTimeException when the seconds lie outside the range Instant supports.
            Instant.ofEpochSecond(((Number) time).longValue());
            if (event.optLong("sequence") <= 0)
                throw new IllegalArgumentException("Invalid sale sequence.");
        }
    }

    public static void validateMoney(JSONObject event) {
        boolean missingAmount = event.isNull("amount_minor");
        // Amount and currency must be both present or both absent.
        if (missingAmount != event.isNull("currency"))
            throw new IllegalArgumentException("Sale price/currency must be a pair.");
        if (!missingAmount) try {
            Object amount = event.opt("amount_minor");
            if (!(amount instanceof Number)
                    || !event.optString("currency").matches("[A-Z]{3}"))
                throw new IllegalArgumentException("Invalid sale money.");
            // A fractional amount throws ArithmeticException here, which the catch below reports
            // as a non-integer price.
            BigInteger minor = new BigDecimal(amount.toString())
                .toBigIntegerExact();
            if (minor.signum() < 0
                    || minor.compareTo(BigInteger.valueOf(Rules.MAX)) > 0)
                throw new IllegalArgumentException("Invalid sale price.");
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Sale price must be an integer.");
        }
    }
}
