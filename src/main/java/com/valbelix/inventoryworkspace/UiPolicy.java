/*
 * JSON helpers for home-screen fields and section permissions, built on org.json and the app's
 * Json helpers. home and permissions return new objects built from their inputs, and access turns
 * invite permissions into a summary string.
 */
package com.valbelix.inventoryworkspace;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiPolicy {
  public static final String[] SECTIONS = {"inventory", "prices", "orders", "activity", "settings"};
  public static final String[] BUILTINS = {"category", "stock", "unit", "price"};

  private UiPolicy() {}

  /**
   * A snapshot with no home object counts as having products.
   */
  public static boolean products(JSONObject snapshot) {
    JSONObject home = snapshot.optJSONObject("home");
    return home == null || home.optBoolean("products") || home.optBoolean("services");
  }

  /**
   * False only for the three listed sections. Any other name, null included, gives true.
   */
  public static boolean type(String section) {
    return !Arrays.asList("booking", "service", "delivery").contains(section);
  }

  /**
   * Services is always forced off and products comes from the argument. The field list is the
   * extra fields, with description appended if the previous list held it.
   */
  public static JSONObject home(JSONObject current, boolean products, JSONArray extraFields) {
    JSONObject updated = current == null ? Json.make("services", false) : Json.copy(current);
    JSONArray fields = ImportSnapshot.copyArray(extraFields);
    JSONArray previous = current == null ? null : current.optJSONArray("fields");
    if (previous != null) {
      for (int index = 0; index < previous.length(); index++) {
        if ("description".equals(previous.optString(index))) {
          fields.put("description");
          break;
        }
      }
    }
    Json.put(updated, "services", false);
    Json.put(updated, "products", products);
    Json.put(updated, "fields", fields);
    return updated;
  }

  /**
   * Drops description from the card fields. Other entries keep their order and raw values.
   */
  public static JSONArray cardFields(JSONObject snapshot) {
    JSONArray visible = new JSONArray();
    JSONArray fields = CatalogPolicy.fields(snapshot);
    for (int index = 0; index < fields.length(); index++) {
      if (!"description".equals(fields.optString(index))) {
        visible.put(fields.opt(index));
      }
    }
    return visible;
  }

  /**
   * Every Rules section starts from current, or none when it is absent. Each name in SECTIONS is
   * then overwritten from edits, so an edits object that lacks a section resets it to none.
   */
  public static JSONObject permissions(JSONObject current, JSONObject edits) {
    JSONObject values = new JSONObject();
    for (String section : Rules.SECTIONS) {
      Json.put(values, section, current == null ? "none" : current.optString(section, "none"));
    }
    for (String section : SECTIONS) {
      Json.put(values, section, edits == null ? "none" : edits.optString(section, "none"));
    }
    return values;
  }

  /**
   * The summary covers permissions(null, ...), so sections only in Rules read as none. One note is
   * added if bookings, services or delivery has any access other than none.
   */
  public static String access(JSONObject inviteAccess) {
    StringBuilder summary = new StringBuilder(InvitationActions.access(permissions(null, inviteAccess)));
    for (String section : new String[] {"bookings", "services", "delivery"}) {
      if (inviteAccess != null && !"none".equals(inviteAccess.optString(section, "none"))) {
        summary.append("\nOther saved section access is retained.");
        break;
      }
    }
    return summary.toString();
  }
}
