package com.valbelix.inventoryworkspace;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper implements AutoCloseable {
    /**
     * True only when the entry at index is a field operation and some later entry deletes the same
     * entity_id. Earlier entries are not checked.
     */
    private boolean fieldPredecessor(JSONArray pending, int index) {
        JSONObject operation = Json.at(pending, index).optJSONObject("operation");
        if (!"field".equals(operation.optString("entity_type"))) return false;
        for (int next = index + 1; next < pending.length(); next++) {
            JSONObject candidate = Json.at(pending, next).optJSONObject("operation");
            if ("delete".equals(candidate.optString("action")) && operation.optString("entity_id").equals(candidate.optString("entity_id")))
                return true;
        }
        return false;
    }
    private String heldCheckoutForEntity(String entityId) {
        String order = orderCheckout(entityId);
        // The order's own checkout is returned only if it is in conflict or rejected. Otherwise
        // the held checkout is searched for among outbox items for the entity.
        if (!order.isEmpty() && Arrays.asList("conflict", "rejected").contains(checkoutState(order))) return order;
        JSONArray items = outbox(false);
        for (int index = 0; index < items.length(); index++) {
            JSONObject candidate = Json.at(items, index);
            if (entityId.equals(candidate.optJSONObject("operation").optString("entity_id")) && Arrays.asList("conflict", "rejected").contains(candidate.optString("status"))) {
                String checkout = checkoutFor(candidate.optString("id"));
                if (!checkout.isEmpty()) return checkout;
            }
        }
        return "";
    }
    private boolean identityReuse(String text) { return text.contains("operation_id_reused") || text.contains("checkout_child_id_reused") || text.contains("checkout_id_reused"); }
    private void linkActivity(String operationId, String activityId) {
        NotePolicy.identity(operationId); NotePolicy.identity(activityId);
        // An operation maps to one activity for good. Relinking it to a different activity throws,
        // and repeating the same pair is a no-op because of CONFLICT_IGNORE.
        String existing = linkedActivity(operationId); if (!existing.isEmpty() && !existing.equals(activityId)) throw new IllegalArgumentException("Activity mapping changed; original pending notes retained.");
        ContentValues values = new ContentValues(); values.put("operation_id", operationId); values.put("activity_id", activityId);
        getWritableDatabase().insertWithOnConflict("activity_links", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
    private String linkedActivity(String operationId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT activity_id FROM activity_links WHERE operation_id=?", new String[]{operationId})) { return cursor.moveToFirst() ? cursor.getString(0) : ""; }
    }
    private JSONObject loss(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT body,status FROM losses WHERE id=?", new String[]{id})) {
            // Returns null for an unknown id. The status column replaces any status inside the
            // stored body.
            if (!cursor.moveToFirst()) return null; JSONObject loss = Json.obj(cursor.getString(0)); Json.put(loss, "status", cursor.getString(1)); return loss;
        }
    }
    private JSONObject maskCurrent(JSONObject source) {
        JSONObject object = Json.copy(source);
        JSONObject custom = object.optJSONObject("custom_fields");
        Set<String> deleted = new HashSet<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM deleted_fields", null)) { while (cursor.moveToNext()) deleted.add(cursor.getString(0)); }
        if (custom != null) for (String id : deleted) custom.remove(id);
        JSONObject home = object.optJSONObject("home");
        if (home != null && home.optJSONArray("fields") != null) {
            JSONArray fields = home.optJSONArray("fields"); JSONArray kept = new JSONArray();
            // substring(7) drops the "custom:" prefix. For example, "custom:f1" is removed when f1
            // is deleted, and the remaining entries keep their order.
            for (int index = 0; index < fields.length(); index++) if (!(fields.optString(index).startsWith("custom:") && deleted.contains(fields.optString(index).substring(7)))) kept.put(fields.opt(index));
            Json.put(home, "fields", kept);
        }
        return object;
    }
    private JSONObject maskRecord(JSONObject source) {
        JSONObject record = Json.copy(source); String id = record.optString("id"); JSONObject data = record.optJSONObject("data");
        if (data == null) return record;
        JSONObject masked;
        if ("field".equals(record.optString("type"))) {
            // A record flagged deleted is stored as a confirmed deletion first, so the check below
            // archives it and reduces its data to {"deleted": true}.
            if (data.optBoolean("deleted") && !fieldDeleted(id)) rememberDeletion(record, "confirmed", "");
            if (fieldDeleted(id)) {
                // This fills original_type only where it was stored empty, so a type already
                // recorded is never overwritten.
                if (!data.optString("field_type").isEmpty()) { ContentValues values = new ContentValues(); values.put("original_type", data.optString("field_type")); getWritableDatabase().update("deleted_fields", values, "id=? AND original_type=''", new String[]{id}); }
                Json.put(record, "archived", true); masked = Json.make("deleted", true);
            } else masked = maskCurrent(data);
        } else masked = maskCurrent(data);
        Json.put(record, "data", masked); return record;
    }
    private boolean mentionsField(JSONObject item, String fieldId) {
        JSONObject operation = item.optJSONObject("operation");
        if (fieldId.equals(operation.optString("entity_id"))) return true;
        // before and after hold JSON text. If either cannot be parsed, it is treated as not
        // mentioning the field.
        for (String key : new String[]{"before", "after"}) try { JSONObject data = Json.obj(item.optString(key)).optJSONObject("data"); if (data != null && data.optJSONObject("custom_fields") != null && data.optJSONObject("custom_fields").has(fieldId)) return true; } catch (Exception ignored) {}
        JSONObject payload = operation.optJSONObject("payload");
        if (payload != null && payload.optJSONObject("custom_fields") != null && payload.optJSONObject("custom_fields").has(fieldId)) return true;
        return payload != null && payload.optJSONObject("home") != null && payload.optJSONObject("home").optJSONArray("fields") != null && payload.optJSONObject("home").optJSONArray("fields").toString().contains("custom:" + fieldId);
    }
    /**
     * Synchronized, and passes a null quote to mutateWithQuote.
     */
    private synchronized String mutateIdentified(String operationId, String checkoutId, String checkoutChildId, JSONObject operation, String action, Long rawExpected, String before, String after, boolean explicitTombstone) { return mutateWithQuote(operationId, checkoutId, checkoutChildId, operation, action, rawExpected, before, after, explicitTombstone, null); }

}
