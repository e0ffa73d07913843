/*
 * Checks, builds, compares and totals shopping-cart lines that are held as JSON objects. shape
 * checks the cart size, that product ids are unique, and each line's quantity and price kind.
 * currency runs shape and then requires a saved price in one currency on every line. total runs
 * currency before it adds up each lineValue. line turns an active product into a cart-line
 * snapshot whose eight keys are the ones same compares, and canonical renders JSON with sorted
 * keys so that equal content gives equal text.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigInteger;
import java.time.Instant;
import java.time.format.DateTimeFormatterBuilder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CartPolicy {
    private CartPolicy() {
    }

    /**
     * Rejects a null or empty cart and one with more than 50 lines. Each line must then have a
     * non-empty product_id not seen on an earlier line, so two lines for the same id fail on the
     * second. Quantity and price kind are checked by SalesPolicy and PricePolicy, whose exceptions
     * pass straight to the caller.
     */
    public static void shape(JSONArray cart) {
        if (cart == null || cart.length() < 1 || cart.length() > 50) {
            throw new IllegalArgumentException("Choose 1 to 50 products.");
        }
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < cart.length(); index++) {
            JSONObject item = Json.at(cart, index);
            if (item.optString("product_id").isEmpty()
                    || !ids.add(item.optString("product_id"))) {
                throw new IllegalArgumentException("Use one cart line per product.");
            }
            SalesPolicy.quantity(item.opt("quantity_milli"));
            PricePolicy.kind(Json.make("price_kind", item.optString("price_kind")));
        }
    }

    /**
     * Quantity and price kind are checked before the product itself. The product must have type
     * "product" and must not be archived. The price pair comes from PricePolicy.pair for the
     * chosen kind.
     */
    public static JSONObject line(
            JSONObject product,
            long quantityMilli,
            String priceKind) {
        SalesPolicy.quantity(quantityMilli);
        PricePolicy.kind(Json.make("price_kind", priceKind));
        if (product == null || !"product".equals(product.optString("type"))
                || product.optBoolean("archived")) {
            throw new IllegalArgumentException("Choose an active product.");
        }
        JSONObject data = product.optJSONObject("data");
        JSONObject price = PricePolicy.pair(data, priceKind);
        // A missing amount or currency is stored as JSONObject.NULL, so both keys are always
        // present and currency() can report the line by name.
        return Json.make(
                "product_id", product.optString("id"),
                "revision", product.optLong("revision"),
                "name", data.optString("name"),
                "unit", data.optString("unit"),
                "quantity_milli", quantityMilli,
                "price_kind", priceKind,
                "amount_minor", price.isNull("amount_minor")
                        ? JSONObject.NULL : price.opt("amount_minor"),
                "currency", price.isNull("currency") ? JSONObject.NULL : price.opt("currency"));
    }

    /**
     * Compares the eight line keys by their String.valueOf text. An absent key ("null") therefore
     * equals JSONObject.NULL, and the number 5 equals the string "5".
     */
    public static boolean same(JSONObject left, JSONObject right) {
        for (String key : new String[] {
                "product_id", "revision", "name", "unit", "quantity_milli",
                "price_kind", "amount_minor", "currency"}) {
            if (!String.valueOf(left.opt(key)).equals(String.valueOf(right.opt(key)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a separate cart by serialising and re-parsing it. A parse failure is rethrown as
     * IllegalArgumentException with the cause attached.
     */
    public static JSONArray copy(JSONArray cart) {
        try {
            return new JSONArray(cart.toString());
        } catch (JSONException error) {
            throw new IllegalArgumentException("Cart is unreadable.", error);
        }
    }

    /**
     * Formats the current instant in ISO-8601 UTC with exactly three fractional-second digits, so
     * a whole second still ends in ".000Z".
     */
    public static String clientTime() {
        return new DateTimeFormatterBuilder()
                .appendInstant(3)
                .toFormatter()
                .format(Instant.now());
    }

    /**
     * Returns the one currency that all lines share, after shape and SalesPolicy.validateMoney
     * pass for each line. The message for a missing amount says "discounted" only for that kind
     * and "regular" for every other kind.
     */
    public static String currency(JSONArray cart) {
        shape(cart);
        String result = "";
        for (int index = 0; index < cart.length(); index++) {
            JSONObject item = Json.at(cart, index);
            SalesPolicy.validateMoney(item);
            if (item.isNull("amount_minor")) {
                throw new IllegalArgumentException(
                        "Saved " + ("discounted".equals(item.optString("price_kind"))
                                ? "discounted" : "regular")
                                + " price unavailable for " + item.optString("name")
                                + ". Edit the line or save its price in Inventory.");
            }
            // The first line's currency seeds the result, and every later line must match it
            // exactly.
            if (result.isEmpty()) {
                result = item.optString("currency");
            } else if (!result.equals(item.optString("currency"))) {
                throw new IllegalArgumentException(
                        "Cart prices must use the same currency. Edit or remove the different-currency line.");
            }
        }
        return result;
    }

    /**
     * Skips shape, so it only checks this single line. Whole carts go through total, which
     * validates first.
     */
    public static BigInteger lineValue(JSONObject item) {
        SalesPolicy.validateMoney(item);
        if (item.isNull("amount_minor")) {
            throw new IllegalArgumentException("Saved price unavailable.");
        }
        return SalesPolicy.value(
                SalesPolicy.integer(item.opt("amount_minor")),
                BigInteger.valueOf(SalesPolicy.quantity(item.opt("quantity_milli"))));
    }

    public static BigInteger total(JSONArray cart) {
        // Called only for its checks. It guarantees that every line is priced in one currency
        // before summing, and BigInteger keeps the sum from overflowing.
        currency(cart);
        BigInteger result = BigInteger.ZERO;
        for (int index = 0; index < cart.length(); index++) {
            result = result.add(lineValue(Json.at(cart, index)));
        }
        return result;
    }

    /**
     * Object keys are sorted by the TreeSet, arrays keep their order, strings are quoted with
     * JSONObject.quote, and other values use String.valueOf. For example, {"b":1,"a":[true,"x"]}
     * becomes {"a":[true,"x"],"b":1}.
     */
    public static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            TreeSet<String> keys = new TreeSet<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            StringJoiner joiner = new StringJoiner(",", "{", "}");
            for (String key : keys) {
                joiner.add(JSONObject.quote(key) + ":"
                        + canonical(object.opt(key)));
            }
            return joiner.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (int index = 0; index < array.length(); index++) {
                joiner.add(canonical(array.opt(index)));
            }
            return joiner.toString();
        }
        return value instanceof String ? JSONObject.quote((String) value)
                : String.valueOf(value);
    }
}
