/*
 * Reads and checks catalog settings held in a profile JSON: which Home fields and catalog tabs
 * show, and per-product stock warnings. validateHome and validateWarning require exact key sets
 * and ranges through exact and integer. warning reuses validateWarning to map stock to a level
 * 0–3, and warningText turns that level into a label with a percentage. merge overlays one JSON
 * object's keys onto another.
 */
package com.valbelix.inventoryworkspace;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogPolicy {
    public static final String[] BUILTINS = {
            "category", "stock", "unit", "price", "description"};

    private CatalogPolicy() {
    }

    public static JSONArray fields(JSONObject profile) {
        JSONObject home = profile.optJSONObject("home");
        JSONArray stored = home == null ? null : home.optJSONArray("fields");
        // A stored list wins even when it is empty. The default list leaves out description.
        if (stored != null) return stored;
        JSONArray result = new JSONArray();
        for (String field : new String[] {"category", "stock", "unit", "price"}) {
            result.put(field);
        }
        return result;
    }

    /**
     * The product tab shows unless home turns products off, and a missing home counts as on. The
     * service tab also needs the services module enabled.
     */
    public static boolean catalog(
            JSONObject profile, String tab, boolean editionAllows) {
        if (!editionAllows) return false;
        JSONObject home = profile.optJSONObject("home");
        JSONObject modules = profile.optJSONObject("modules");
        if ("product".equals(tab)) {
            return home == null || home.optBoolean("products");
        }
        return "service".equals(tab)
                && modules != null && modules.optBoolean("services")
                && (home == null || home.optBoolean("services"));
    }

    public static boolean optional(
            JSONObject profile, String key, boolean editionAllows) {
        JSONObject modules = profile.optJSONObject("modules");
        return editionAllows && modules != null && modules.optBoolean(key);
    }

    public static boolean showField(
            String field, Map<String, String> customUnits, boolean showPrices) {
        // Price follows showPrices, and the other built-ins always show. A "custom:" field needs a
        // known unit, and a custom field with unit "amount" also follows showPrices. A null field
        // returns false.
        if ("price".equals(field)) return showPrices;
        if (java.util.Arrays.asList(BUILTINS).contains(field)) return true;
        if (field == null || !field.startsWith("custom:")) return false;
        String unit = customUnits.get(field.substring("custom:".length()));
        return unit != null && (!"amount".equals(unit) || showPrices);
    }

    public static void validateHome(
            JSONObject home,
            java.util.Set<String> activeCustomKeys,
            JSONObject saved) {
        if (home == null) {
            throw new IllegalArgumentException("Invalid Home configuration.");
        }
        exact(home, "products", "services", "fields");
        if (!(home.opt("products") instanceof Boolean)
                || !(home.opt("services") instanceof Boolean)) {
            throw new IllegalArgumentException("Choose the Home catalog sections.");
        }
        JSONArray fields = home.optJSONArray("fields");
        if (fields == null || fields.length() > 105) {
            throw new IllegalArgumentException("Use up to 105 Home fields.");
        }
        // Custom keys are checked against activeCustomKeys only when the list's JSON text differs
        // from the saved list. An unchanged list is therefore accepted even if one of its keys is
        // no longer active.
        boolean validateFieldCatalog = saved == null
                || saved.optJSONArray("fields") == null
                || !fields.toString().equals(saved.optJSONArray("fields").toString());
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int index = 0; index < fields.length(); index++) {
            Object value = fields.opt(index);
            if (!(value instanceof String) || !seen.add((String) value)) {
                throw new IllegalArgumentException("Home fields must be unique.");
            }
            String field = (String) value;
            if (!java.util.Arrays.asList(BUILTINS).contains(field)) {
                // substring(7) is the part after "custom:", which must be 1 to 80 letters, digits,
                // underscores or hyphens.
                if (!field.startsWith("custom:")
                        || !field.substring(7).matches(
                        "[A-Za-z0-9_-]{1,80}")) {
                    throw new IllegalArgumentException("Unknown Home field.");
                }
                if (validateFieldCatalog
                        && !activeCustomKeys.contains(field.substring(7))) {
                    throw new IllegalArgumentException("Choose an active custom field.");
                }
            }
        }
    }

    public static void validateWarning(JSONObject warning) {
        if (warning == null) {
            throw new IllegalArgumentException("Invalid stock warning.");
        }
        exact(warning, "target_milli", "yellow_pct", "red_pct");
        integer(
                warning.opt("target_milli"), 1, Rules.MAX,
                "Stock threshold");
        long yellow = integer(
                warning.opt("yellow_pct"), 0, 100, "Yellow percentage");
        long red = integer(
                warning.opt("red_pct"), 0, 100, "Red percentage");
        // For example, yellow 50 with red 20 passes, but red 50 with yellow 50 fails.
        if (red >= yellow) {
            throw new IllegalArgumentException(
                    "Red must be lower than yellow (0–100%).");
        }
    }

    /**
     * Returns 0 for non-product tabs, for no warning, or for any invalid data, because exceptions
     * are caught. Otherwise it compares stock*100 with pct*target. With target 10000, red 20 and
     * yellow 50, stock 1500 gives 3, stock 4000 gives 2 and stock 6000 gives 1.
     */
    public static int warning(String tab, JSONObject data) {
        if (!"product".equals(tab) || data == null
                || data.isNull("stock_warning")) {
            return 0;
        }
        try {
            JSONObject warning = data.optJSONObject("stock_warning");
            validateWarning(warning);
            long stock = integer(
                    data.opt("stock_milli"), 0, Rules.MAX, "Stock");
            long target = warning.optLong("target_milli");
            if (stock * 100 <= warning.optLong("red_pct") * target) return 3;
            return stock * 100 <= warning.optLong("yellow_pct") * target ? 2 : 1;
        } catch (IllegalArgumentException error) {
            return 0;
        }
    }

    public static String warningText(String tab, JSONObject data) {
        int level = warning(tab, data);
        if (level == 0) return "";
        JSONObject warning = data.optJSONObject("stock_warning");
        // The percentage of target is rounded to one decimal place HALF_UP, and "≈" is added when
        // rounding changed it. For example, stock 1000 against target 3000 gives 33.3, and
        // 33.3*3000 = 99900 ≠ 100000, so the text is "≈33.3%".
        BigDecimal value = BigDecimal.valueOf(data.optLong("stock_milli"))
                .multiply(BigDecimal.valueOf(100));
        BigDecimal target = BigDecimal.valueOf(warning.optLong("target_milli"));
        BigDecimal percent = value.divide(target, 1, RoundingMode.HALF_UP);
        boolean approximate = percent.multiply(target).compareTo(value) != 0;
        return (level == 3 ? "Critical" : level == 2 ? "Low" : "OK") + " · "
                + (approximate ? "≈" : "") + NumberText.decimal(
                percent.stripTrailingZeros().toPlainString()) + "%";
    }

    /**
     * Requires the object's keys to equal the given set exactly, checked by count and by
     * membership.
     */
    private static void exact(JSONObject object, String... keys) {
        java.util.Set<String> allowed = new java.util.HashSet<>(
                java.util.Arrays.asList(keys));
        if (object.length() != allowed.size()) {
            throw new IllegalArgumentException("Incomplete configuration.");
        }
        java.util.Iterator<String> names = object.keys();
        while (names.hasNext()) {
            if (!allowed.contains(names.next())) {
                throw new IllegalArgumentException(
                        "Unexpected configuration property.");
            }
        }
    }

    /**
     * Accepts only Number instances. longValueExact rejects fractions such as 1.5 and values
     * beyond long, while 2.0 passes as 2. The range failure is thrown inside the try, so every
     * failure ends in the same "outside the supported range" message.
     */
    private static long integer(
            Object value, long minimum, long maximum, String label) {
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(label + " must be a whole number.");
        }
        try {
            long result = new BigDecimal(value.toString()).longValueExact();
            if (result < minimum || result > maximum) {
                throw new ArithmeticException();
            }
            return result;
        } catch (Exception error) {
            throw new IllegalArgumentException(label + " is outside the supported range.");
        }
    }

    /**
     * Writes each top-level key of override onto the result of Json.copy(base) through Json.put,
     * so override wins for keys present in both. This method itself does not merge nested objects
     * key by key.
     */
    public static JSONObject merge(JSONObject base, JSONObject override) {
        JSONObject result = Json.copy(base);
        java.util.Iterator<String> names = override.keys();
        while (names.hasNext()) {
            String name = names.next();
            Json.put(result, name, override.opt(name));
        }
        return result;
    }
}
