/*
 * JSON helpers: index access with a fallback, deep copies, building records from key/value pairs,
 * and recursive copies with price fields or order lines removed. Parse and put failures are
 * rethrown as IllegalArgumentException.
 */
package com.valbelix.inventoryworkspace;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Json {
  private Json(){}

  /**
   * A missing or non-object element gives a new empty object, so callers can read fields without
   * null checks. That empty object is not added to the array.
   */
  public static JSONObject at(JSONArray a, int i) {
    return a.optJSONObject(i) == null ? new JSONObject() : a.optJSONObject(i);
  }

  /**
   * Round-trips through text, so the copy shares no nested objects with the source.
   */
  public static JSONObject copy(JSONObject source) {
    return obj(source.toString());
  }

  public static JSONObject redactPrices(JSONObject source) {
    return redactPrices(source, Collections.<String>emptySet());
  }

  // Drops price fields and the given extra keys at every nesting level.
  public static JSONObject redactPrices(JSONObject source, Set<String> hiddenKeys) {
    JSONObject copy = new JSONObject();
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // These keys are dropped whatever their value type, including nested objects.
      if (key.equals("discount_amount_minor") || key.equals("discount_currency")
          || key.equals("amount_minor") || key.equals("amount") || key.equals("currency")
          || hiddenKeys.contains(key)) continue;
      Object value = source.opt(key);
      if (value instanceof JSONObject) value = redactPrices((JSONObject) value, hiddenKeys);
      else if (value instanceof JSONArray) {
        JSONArray values = new JSONArray();
        for (int index = 0; index < ((JSONArray) value).length(); index++) {
          Object element = ((JSONArray) value).opt(index);
          if (element instanceof JSONObject) element = redactPrices((JSONObject) element, hiddenKeys);
          values.put(element);
        }
        value = values;
      } else if (value instanceof String) {
        String text = (String) value;
        // Only object text parses here. Array text such as "[1]", or object text that fails to
        // parse, is replaced by the placeholder instead of being kept.
        if (text.startsWith("{") || text.startsWith("[")) {
          try { value = redactPrices(new JSONObject(text), hiddenKeys).toString(); }
          catch (Exception ignored) { value = "[retained structured value hidden]"; }
        }
      }
      put(copy, key, value);
    }
    return copy;
  }

  /**
   * Arguments alternate key and value, so make("a",1,"b",2) gives {"a":1,"b":2}. A non-String key
   * throws ClassCastException, an odd count throws ArrayIndexOutOfBoundsException, and a null
   * value leaves its key out, as JSONObject.put does.
   */
  public static JSONObject make(Object... values) {
    JSONObject o = new JSONObject();
    for (int i = 0; i < values.length; i += 2) put(o, (String) values[i], values[i + 1]);
    return o;
  }

  /**
   * Parse errors become IllegalArgumentException, with the JSONException kept as the cause.
   */
  public static JSONObject obj(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException problem) {
      throw new IllegalArgumentException("Stored data is unreadable; it has been retained.", problem);
    }
  }

  /**
   * Removes every "lines" key at any depth. Unlike redactPrices, a string starting with "{" that
   * fails to parse is kept unchanged, and strings starting with "[" are never parsed.
   */
  public static JSONObject hideOrderLines(JSONObject source) {
    JSONObject copy = new JSONObject();
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      if ("lines".equals(key)) continue;
      Object value = source.opt(key);
      if (value instanceof JSONObject) value = hideOrderLines((JSONObject) value);
      else if (value instanceof JSONArray) {
        JSONArray values = new JSONArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) {
          Object element = ((JSONArray) value).opt(i);
          if (element instanceof JSONObject) element = hideOrderLines((JSONObject) element);
          values.put(element);
        }
        value = values;
      } else if (value instanceof String && ((String) value).startsWith("{")) {
        try { value = hideOrderLines(new JSONObject((String) value)).toString(); } catch (Exception ignored) {}
      }
      put(copy, key, value);
    }
    return copy;
  }

  /**
   * Turns JSONException, for example from a non-finite number, into IllegalArgumentException so
   * callers handle one exception type.
   */
  public static void put(JSONObject o, String key, Object value) {
    try {
      o.put(key, value);
    } catch (JSONException problem) {
      throw new IllegalArgumentException("Invalid record value", problem);
    }
  }
}
